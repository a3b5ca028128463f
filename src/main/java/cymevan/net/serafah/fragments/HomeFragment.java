package cymevan.net.serafah.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.MainActivity;
import cymevan.net.serafah.R;
import cymevan.net.serafah.SubmitActivity;
import cymevan.net.serafah.a.ServiceAdapter;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.b.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Home tab: the stored service groups; a group shows its services, and back returns to the
 * groups. A service opens its form in SubmitActivity.
 */
public class HomeFragment extends Fragment {
    private GridView grid;
    /**
     * Positions in the grid index this list, so it is replaced together with the adapter in
     * showData.
     */
    private ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
    // null while the groups are shown, else the id of the group whose services are shown
    private String groupId = null;
    /**
     * Guards the refresh to once per fragment. Otherwise an empty reply, followed by MainActivity
     * calling showData again, would ask for data without end.
     */
    private boolean refreshAsked = false;
    /**
     * Starts disabled, so back reaches the activity while the groups are shown.
     */
    private final OnBackPressedCallback backToGroups = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            groupId = null;
            showData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        grid = view.findViewById(R.id.gridmain);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LinkedHashMap<String, Object> row = rows.get(position);
                if (groupId == null) {
                    // The value is an Object. A missing id becomes "null".
                    groupId = String.valueOf(row.get("id"));
                    showData();
                    return;
                }
                Intent intent = new Intent(getActivity(), SubmitActivity.class);
                // Values come from queryRows as strings. A missing column gives a null extra.
                intent.putExtra("fields", (String) row.get("fields"));
                intent.putExtra("title", (String) row.get("service_name"));
                intent.putExtra("id", (String) row.get("id"));
                intent.putExtra("snetwork", (String) row.get("snetwork"));
                intent.putExtra("fields_sort", (String) row.get("fields_sort"));
                startActivity(intent);
            }
        });
        ((AppCompatActivity) getActivity()).getOnBackPressedDispatcher().addCallback(backToGroups);
        showData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Otherwise the callback would still catch back presses after its view is gone.
        backToGroups.remove();
        super.onDestroyView();
    }

    /**
     * Shows the groups, or the services of groupId, from the client's local database. MainActivity
     * calls it again each time it has stored groups or services. With no groups stored, the data
     * is asked for once.
     */
    public void showData() {
        if (grid == null || getActivity() == null)
            return;
        SessionManager session = new SessionManager(getActivity());
        LocalDatabase db = new LocalDatabase(getActivity(), AppUtils.dbPrefix + "db" + session.getValue("client_id"));
        // Groups while groupId is null, else the services of that group.
        String table = groupId == null ? db.groupsTable : db.servicesTable;
        rows = new ArrayList<>();
        if (db.hasTable(table)) {
            // The group id is bound as an argument. The table name is quoted.
            String sql = "SELECT * FROM \"" + table + "\"" + (groupId == null ? "" : " WHERE group_id = ?");
            String[] args = groupId == null ? new String[0] : new String[]{groupId};
            for (LinkedHashMap<String, String> row : db.queryRows(sql, args)) {
                rows.add(new LinkedHashMap<String, Object>(row));
            }
        }
        db.close();
        // Asked for only for an empty group list, and once per fragment.
        if (rows.isEmpty() && groupId == null && !refreshAsked) {
            refreshAsked = true;
            ((MainActivity) getActivity()).refreshData();
        }
        // Back returns to the groups only while services are shown.
        backToGroups.setEnabled(groupId != null);
        // The last argument tells the adapter which kind of rows it gets.
        grid.setAdapter(new ServiceAdapter(getActivity(), R.layout.item_icon_main, rows, groupId == null ? "groups" : "services"));
    }
}
