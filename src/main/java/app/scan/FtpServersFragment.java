/*
 * Lists the stored FTP servers as rows, each with a delete button and a settings button, and
 * offers a button to add a new server. Rows come from FtpServerStore.loadServers, each a JSON
 * string with server, path, username and ftps fields. Settings and add both open
 * FtpSettingsDialogFragment; refresh() rebuilds the list from storage afterwards, while a delete
 * only drops its own row.
 */
package app.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.R;
import app.storage.PercentEncoder;
import app.util.FtpUriHelper;
import crypto.CryptoException;
import ftp.FtpServerStore;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpServersFragment extends Fragment {

    public static Fragment newInstance() {
        Fragment fragment = new FtpServersFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Clears the container first, so each call draws the list from storage alone without keeping
     * stale rows.
     */
    private void populateServers(final ViewGroup container) {
        container.removeAllViews();

        Set<String> servers = FtpServerStore.loadServers(getActivity());

        for (String s : servers) {
            final String server;
            final String path;
            final String user;
            final boolean ftps;
            try {
                JSONObject tyu = new JSONObject(s);
                server = tyu.getString("server");
                path = tyu.getString("path");
                user = tyu.getString("username");
                ftps = tyu.getBoolean("ftps");
            } catch (JSONException e) {
                continue;
            }

            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.server_dir_view, null, false);
            final TextView serverName = row.findViewById(R.id.server_dir_view_server_name);


            serverName.setText(server + "/");
            // Each path segment goes through PercentEncoder.encode separately while the slashes
            // between them stay literal. Example: "music/new songs" appends encode("music") + "/"
            // and then encode("new songs"). A leading or doubled slash yields i == 0, so that
            // slash itself is passed to the encoder; an empty path appends encode("").
            String path2 = path;
            while (true) {
                int i = path2.indexOf('/');
                if (i == -1) {
                    serverName.append(PercentEncoder.encode(path2));
                    break;
                } else if (i == 0) {
                    serverName.append(PercentEncoder.encode("/"));
                    path2 = path2.substring(i + 1);
                } else {
                    serverName.append(PercentEncoder.encode(path2.substring(0, i)) + "/");
                    path2 = path2.substring(i + 1);
                }
            }

            row.findViewById(R.id.server_dir_view_delete_server)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The stored entry is looked up by the same four values it was
                                // read with; on failure the row stays and the error is shown.
                                FtpServerStore.removeServer(getActivity(), server, path, user, ftps);
                            } catch (JSONException ex) {
                                Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            container.removeView(row);
                        }
                    });

            row.findViewById(R.id.server_dir_view_server_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = null;
                    try {
                        // The password is not part of the list entry, so it is loaded separately
                        // by server and user before the dialog opens.
                        password = FtpUriHelper.loadPassword(getActivity(), server, user, FtpUriHelper.getKeyBytes() );
                    } catch (CryptoException ex) {
                        // Without a readable stored password the dialog opens without one.
                    }
                    FtpSettingsDialogFragment.newInstance(server, path, user, password, ftps)
                            .show(getActivity().getSupportFragmentManager(), "FTP Server Dialog");
                }
            });

            container.addView(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ftp_servers, container, false);

        ViewGroup serverList = view.findViewById(R.id.ftp_servers_list);
        populateServers(serverList);

        view.findViewById(R.id.ftp_servers_add_server)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All-null arguments open the dialog empty, for a new server.
                        FtpSettingsDialogFragment.newInstance(null, null, null, null, false)
                                .show(getActivity().getSupportFragmentManager(), "FTP Server Dialog");
                    }
                });

        return view;
    }

    public void refresh() {
        // getView() is only non-null while the fragment's view exists, so this must not be called
        // before onCreateView or after the view is destroyed.
        populateServers((ViewGroup) getView().findViewById(R.id.ftp_servers_list));
    }

}
