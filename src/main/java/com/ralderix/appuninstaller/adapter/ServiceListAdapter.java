/*
 * Binds ComponentInfo services to rows that show the service name, class name, a running marker
 * and a switch set from the component's live enabled state. Flipping a switch calls
 * ComponentToggle, reads the state back to judge success, toasts the outcome and sets the switch
 * back on failure. setServices swaps the list that getCount and getService read without notifying
 * observers; the owning activity calls notifyDataSetChanged after each swap.
 */
package com.ralderix.appuninstaller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.ComponentInfo;
import com.ralderix.appuninstaller.util.ComponentUtil;
import com.crash.report.CrashReporter;

import java.util.List;

public class ServiceListAdapter extends ArrayAdapter {
    private final Context context;
    private List<ComponentInfo> services;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getService(position);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position.
        return this.services != null ? this.services.size() : 0;
    }

    public ComponentInfo getService(int position) {
        // Out-of-range positions still throw from List.get; only a null list yields null.
        return this.services != null ? this.services.get(position) : null;
    }

    public void setServices(List<ComponentInfo> services) {
        this.services = services;
    }

    class ServiceViewHolder {
        TextView packageText;
        TextView nameText;
        TextView runningText;
        Switch enableSwitch;

        public ServiceViewHolder(View view) {
            enableSwitch = (Switch) view.findViewById(R.id.enable_disable_sw);
            nameText = (TextView) view.findViewById(R.id.service_name_tv);
            packageText = (TextView) view.findViewById(R.id.service_package_tv);
            runningText = (TextView) view.findViewById(R.id.service_running_tv);
        }
    }

    public ServiceListAdapter(Context context, int resource, List services) {
        super(context, resource, services);

        this.services = services;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.row_detail_service, viewGroup, false);
            view.setTag(new ServiceViewHolder(view));
        } else {
            // A recycled row is re-enabled before it is bound again.
            view.setEnabled(true);
        }

        try {
            final ServiceViewHolder holder = (ServiceViewHolder) view.getTag();

            final ComponentInfo info = getService(position);
            if (info != null) {
                holder.nameText.setText(info.name);
                // The second text line shows the class name, not the package.
                holder.packageText.setText(info.className);

                if (info.running) {
                    holder.runningText.setVisibility(View.VISIBLE);
                } else {
                    holder.runningText.setVisibility(View.GONE);
                }

                // Queried live on every bind, so the switch follows changes made elsewhere, such
                // as the bulk toggle or the detail dialog.
                boolean isEnabled = ComponentUtil.isComponentEnabled(this.context, info.packageName, info.className);
                holder.enableSwitch.setChecked(isEnabled);

                holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        // Acts only while the switch is shown; a callback while the row's view is
                        // detached or hidden does nothing.
                        if (holder.enableSwitch.isShown()) {

                            if (!checked) {
                                // Disable
                                ComponentToggle.disableComponent(context, info.packageName + "/" + info.className);
                                // Success is judged by reading the state back. On failure the
                                // switch is set back; set from inside its listener, a switch does
                                // not call it again, so no opposite command runs.
                                if (!ComponentUtil.isComponentEnabled(context, info.packageName, info.className)) {
                                    // Disable success
                                    Toast.makeText(context, context.getString(R.string.service_disabled) + info.name, Toast.LENGTH_LONG).show();
                                } else {
                                    holder.enableSwitch.setChecked(!checked);
                                    Toast.makeText(context, R.string.service_error, Toast.LENGTH_LONG).show();
                                }
                            } else  {
                                // Enable
                                ComponentToggle.enableComponent(context, info.packageName + "/" + info.className);
                                // As with disabling, success is judged by reading the state back
                                // after the command, and the switch reverts if the component is
                                // still not enabled.
                                if (ComponentUtil.isComponentEnabled(context, info.packageName, info.className)) {
                                    // Enable success
                                    Toast.makeText(context, context.getString(R.string.service_enabled) + info.name, Toast.LENGTH_LONG).show();
                                } else {
                                    holder.enableSwitch.setChecked(!checked);
                                    Toast.makeText(context, context.getString(R.string.service_error) + info.name, Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    }
                });
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
        return view;
    }
}
