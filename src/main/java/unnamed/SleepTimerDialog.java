/*
 * Lets the user set a sleep timer of up to two hours on a circular seek bar and turn it on or off,
 * saving both in preferences and announcing changes by broadcast. The dialog registers a receiver
 * when it is created and unregisters it in onDestroy; that receiver moves the seek bar to timer
 * values broadcast from elsewhere. A start broadcast is sent if the timer is enabled, or an end
 * broadcast if not, once when the dialog is built, on each switch change and when a seek bar drag
 * ends.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.video.floating.play.R;
import com.video.floating.play.utils.CircularSeekBar;

public class SleepTimerDialog extends DialogFragment {
    /**
     * ARGB colours; the progress arc uses colorActive while the timer is enabled and colorInactive
     * while it is disabled.
     */
    final int colorActive = 0xffff1744;
    final int colorCircle = 0xffB4B4B4;
    final int colorPointer = 0xffDB002B;
    final int colorInactive = 0xff656565;
    private AppPreferences settings;
    int timerMillis = 0;
    TextView minuteText;
    CircularSeekBar seekBar;
    boolean seeking = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        registerTimerReceiver();
        return createDialog(getActivity());
    }


    private Dialog createDialog(final FragmentActivity activity) {
        settings = new AppPreferences(activity);
        timerMillis = settings.getTimeSleep();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.layout_dialog_timer_sleep, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertDialog_Custom));
        builder.setTitle("Time sleep");
        builder.setView(dialogView);
        // Init
        minuteText = (TextView) dialogView.findViewById(R.id.txt_minute);
        minuteText.setText(TimeUtils.formatDuration(settings.getTimeSleep()));
        seekBar = (CircularSeekBar) dialogView.findViewById(R.id.seek_timer);
        seekBar.setPointerColor(colorPointer);
        seekBar.setPointerHaloColor(colorActive);
        seekBar.setPointerAlphaOnTouch(colorActive);
        seekBar.setPointerAlpha(colorActive);
        seekBar.setCircleColor(colorCircle);
        if (settings.isEnableSleep()) {
            seekBar.setCircleProgressColor(colorActive);
        } else {
            seekBar.setCircleProgressColor(colorInactive);
        }
        // Progress is in milliseconds, so 7200 * 1000 = 7,200,000 ms is two hours.
        seekBar.setMax(7200 * 1000);
        seekBar.setProgress(settings.getTimeSleep());
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label live while the bar moves; the value is saved only when the
                // touch ends.
                minuteText.setText(TimeUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                seeking = false;
                // For example, releasing at 1,800,000 saves 1,800,000 ms, and the label shows that
                // duration formatted by TimeUtils.
                int progressValue = seekBar.getProgress();
                minuteText.setText(TimeUtils.formatDuration(progressValue));
                settings.setTimeSleep(progressValue);
                if (settings.isEnableSleep()) {
                    activity.sendBroadcast(new Intent("action.it.com" + ".change.statusbar.timer.start"));
                } else {
                    activity.sendBroadcast(new Intent("a.action.it.com" + ".sleep.end"));
                }
            }
        });
        final Switch settingSwitch = (Switch) dialogView.findViewById(R.id.switch_time);
        settingSwitch.setChecked(settings.isEnableSleep());
        settingSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The flag is saved before the broadcast, so the enabled state is already
                        // stored when the broadcast goes out.
                        settings.setEnableSleep(isChecked);
                        if (isChecked) {
                            seekBar.setCircleProgressColor(colorActive);
                            activity.sendBroadcast(new Intent("action.it.com" + ".change" +
                                    ".statusbar" + ".timer.start"));
                        } else {
                            seekBar.setCircleProgressColor(colorInactive);
                            activity.sendBroadcast(new Intent("a.action.it.com" + ".sleep.end"));
                        }
                    }
                });
        // Broadcasts the stored state once when the dialog opens.
        if (settings.isEnableSleep()) {
            activity.sendBroadcast(new Intent("action.it.com" + ".change" + ".statusbar.timer" +
                    ".start"));
        } else {
            activity.sendBroadcast(new Intent("a.action.it.com" + ".sleep.end"));
        }
        // The button only closes the dialog; changes were already saved as they were made.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        // When overlays are allowed, the window gets the type from AppUtils.getOverlayWindowType.
        if (AppUtils.canDrawOverlays(dialog.getContext())) dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        return dialog;
    }

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.it.com" + ".timer.sender")) {
                // A missing "timer" extra moves the bar to 0.
                int timer = intent.getIntExtra("timer", 0);
                seekBar.setProgress(timer);
            }
        }
    };

    private void registerTimerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.com" + ".timer.sender");
        getActivity().registerReceiver(timerReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateDialog.
        getActivity().unregisterReceiver(timerReceiver);
        super.onDestroy();
    }
}
