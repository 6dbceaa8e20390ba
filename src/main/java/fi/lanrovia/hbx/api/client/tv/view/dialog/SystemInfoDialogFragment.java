/*
 * Displays build and account details: the app's version name and version code from the package
 * manager and the configured service URL are set right away, while the signed-in account's
 * username, name and email arrive through a HAL loader. The loader with id 0 is started in
 * onCreateView and destroyed in onDestroyView, so its results only reach views of the current view
 * hierarchy. Its request fetches the service root and chains a link named "xrtv:" plus the hal_me
 * string, and onLoadFinished copies the properties of the loaded representation into the account
 * text views.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.CollectionUtil;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.util.Map;

public class SystemInfoDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<HalResponse> {

    private static final String TAG = SystemInfoDialogFragment.class.getSimpleName();

    private TextView releaseView;
    private TextView versionView;
    private TextView serverView;
    private TextView usernameView;
    private TextView fullNameView;
    private TextView emailView;

    /**
     * Looks up this app's own package; returns null when the lookup fails, and the caller then
     * leaves the version fields as the layout has them.
     */
    private PackageInfo getPackageInfo2() {
        PackageInfo pi = null;
        try {
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "Could not find package " + getActivity().getPackageName(), exception);
        }

        return pi;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        return dialog;
    }

    /**
     * Only id 0 is known; any other id yields a null loader.
     */
    @Override
    public HalLoader onCreateLoader(int id, Bundle args) {
        HalLoader loader = null;
        switch (id) {
            case 0:

                // A GET on the service root, followed by thenOpenLinkByName on the link named by
                // the hal_me string with the xrtv prefix.
                loader = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(HttpClientHelper.getServiceUrl(getActivity()))
                        .transform(Transform.TRANSFORM_NOOP)
                        .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_me)))
                        .build()
                        .toLoader(getActivity());

                break;
        }

        return loader;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_system_info_dialog, container, false);
        releaseView = (TextView) content.findViewById(R.id.system_release);
        versionView = (TextView) content.findViewById(R.id.system_version);
        serverView = (TextView) content.findViewById(R.id.system_server);

        usernameView = (TextView) content.findViewById(R.id.system_account_username);
        fullNameView = (TextView) content.findViewById(R.id.system_account_full_name);
        emailView = (TextView) content.findViewById(R.id.system_account_email);

        PackageInfo pkgInfo = getPackageInfo2();
        if (pkgInfo != null) {
            releaseView.setText(pkgInfo.versionName);
            versionView.setText(String.valueOf(pkgInfo.versionCode));
        }

        String serverUrl = HttpClientHelper.getServiceUrl(getActivity());
        // A null URL is shown as an empty string.
        serverView.setText(serverUrl == null ? "" : serverUrl);

        // Started here and not in onCreate because the results are written into the views created
        // just above.
        getLoaderManager().initLoader(0, null, this);
        return content;
    }

    @Override
    public void onDestroyView() {
        // Destroyed before super so no further results are delivered once the views go away; the
        // next onCreateView starts a fresh loader.
        getLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, HalResponse response) {
        // A null response leaves the account fields unchanged and is only logged.
        if (response == null) {
            Log.w(TAG, "Response was null");
            return;
        }

        switch (loader.getId()) {
            case 0:
                // An absent body also leaves the fields as they are.
                if (response.getBody().isPresent()) {
                    ReadableRepresentation rr = (ReadableRepresentation) response.getBody().get();

                    // The view update is skipped while the fragment is detached from its activity.
                    if (isDetached()) {
                        break;
                    }

                    Map<String, Object> map = rr.getProperties();
                    // Each property is read as a String with an empty string as the default.
                    usernameView.setText(CollectionUtil.getMapValueOrDefault(map, "username", String.class, ""));
                    fullNameView.setText(CollectionUtil.getMapValueOrDefault(map, "name", String.class, ""));
                    emailView.setText(CollectionUtil.getMapValueOrDefault(map, "email", String.class, ""));
                }
                break;
        }
    }

    /**
     * Nothing to release: the loaded values were already copied into the text views.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }
}
