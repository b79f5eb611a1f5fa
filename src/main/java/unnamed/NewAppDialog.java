/*
 * Shows a dialog that can't be cancelled, promoting another app with its thumbnail, name and
 * description, and an Ok button that opens that app's store page. The four-argument constructor
 * stores the values in the fragment arguments. onCreateDialog reads them back from there before
 * buildDialog fills the views, so the values shown are the ones stored in the arguments.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;

public class NewAppDialog extends DialogFragment {
    private String thumbnailUrl = "";
    private String packageName = "";
    private String description = "";
    private String appName = "";
    private ImageView thumbnailView;
    private TextView appNameView;
    private TextView descriptionView;

    /**
     * Empty constructor that the framework uses to recreate the fragment; the values then come
     * from the saved arguments.
     */
    public NewAppDialog() {
    }

    public NewAppDialog(String url, String packageName,
                        String description, String appName) {
        this.thumbnailUrl = url;
        this.packageName = packageName;
        this.description = description;
        this.appName = appName;
        // The arguments outlive the instance, so a dialog that the system recreates shows the
        // same app.
        Bundle arguments = new Bundle();
        // The array order is url, package name, description, app name; onCreateDialog reads
        // indexes 0 to 3 in the same order.
        arguments.putStringArray("app", new String[]{url, packageName, description, appName});
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on arguments having been set by the four-argument constructor.
        String[] app = getArguments().getStringArray("app");
        thumbnailUrl = app[0];
        packageName = app[1];
        description = app[2];
        appName = app[3];
        return buildDialog(getActivity());
    }

    private Dialog buildDialog(final FragmentActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.activity_marketing, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("New App");
        // The dialog can't be cancelled by back or an outside touch; the Ok button is its only
        // button.
        builder.setCancelable(false);
        builder.setView(dialogView);
        thumbnailView = ((ImageView) dialogView.findViewById(R.id.image_thumbnail));
        appNameView = ((TextView) dialogView.findViewById(R.id.tv_appName));
        descriptionView = ((TextView) dialogView.findViewById(R.id.tv_description));
        appNameView.setText("" + appName);
        descriptionView.setText("" + description);
        try {
            // The launcher icon is used both while loading and on error; any exception from
            // starting the load is caught and logged.
            Picasso.with(getActivity())
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.ic_launcher)
                    .error(R.drawable.ic_launcher)
                    .into(thumbnailView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the Google Play details page for the stored package name through a view
                // intent.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + packageName));
                startActivity(intent);
                // Sends the force broadcast after launching the store page.
                getActivity().sendBroadcast(new Intent("action.it.com" + ".ACTION_FORCE"));
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
