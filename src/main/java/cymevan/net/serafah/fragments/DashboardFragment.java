package cymevan.net.serafah.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cymevan.net.serafah.GallaryActivity;
import cymevan.net.serafah.MainActivity;
import cymevan.net.serafah.R;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.b.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Dashboard tab: the client's balance per currency, as stored from getmybank and asked for again
 * each time the tab is shown, and the records of a date. The date field is bound to
 * MainActivity.selectDate in the layout.
 */
public class DashboardFragment extends Fragment {
    private ListView bankList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        final TextView dateView = view.findViewById(R.id.txtdate);
        view.findViewById(R.id.btnrecords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GallaryActivity.class);
                intent.putExtra("section", "0");
                // The date is passed as the field's text, unparsed.
                intent.putExtra("date", dateView.getText().toString());
                startActivity(intent);
            }
        });
        bankList = view.findViewById(R.id.listbank);
        // Shows what is stored now. onResume asks for fresh balances.
        showBalances();
        return view;
    }

    @Override
    public void onResume() {
        // The host must be MainActivity. Its reply comes back through showBalances.
        super.onResume();
        ((MainActivity) getActivity()).requestBank();
    }

    /** Lists the stored balances; MainActivity calls it again each time it has stored them. */
    public void showBalances() {
        // MainActivity may call this before the view exists or after the fragment is detached.
        // Then nothing happens.
        if (bankList == null || getActivity() == null)
            return;
        SessionManager session = new SessionManager(getActivity());
        LocalDatabase db = new LocalDatabase(getActivity(), AppUtils.dbPrefix + "db" + session.getValue("client_id"));
        ArrayList<String> lines = new ArrayList<>();
        // Before the first fetch the table is missing, and the list shows empty.
        if (db.hasTable(db.bankTable)) {
            for (LinkedHashMap<String, String> row : db.queryRows("SELECT * FROM \"" + db.bankTable + "\"", new String[0])) {
                lines.add(row.get("curr_name") + ": " + row.get("balance"));
            }
        }
        db.close();
        // A new adapter each call replaces the whole list.
        bankList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }
}
