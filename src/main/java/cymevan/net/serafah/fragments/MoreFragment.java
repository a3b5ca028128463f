package cymevan.net.serafah.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cymevan.net.serafah.AdslActivity;
import cymevan.net.serafah.ChangePassCodeActivity;
import cymevan.net.serafah.CurrBSActivity;
import cymevan.net.serafah.MainActivity;
import cymevan.net.serafah.MapsActivity;
import cymevan.net.serafah.R;
import cymevan.net.serafah.RegisterActivity;

/**
 * More tab: the other screens, and a refresh of the stored data. The chat entry is bound to
 * MainActivity.gotochat in the layout.
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * Each id must exist in fragment_more, or findViewById gives null and setOnClickListener
     * throws. The chat entry is absent here because the layout binds it.
     */
    private static final int[] ENTRIES = {R.id.btnadsl, R.id.btnsale, R.id.btnbuy, R.id.btnpasscode,
            R.id.btnregister, R.id.btnmap, R.id.btnrefresh};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        for (int id : ENTRIES) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Refresh opens no screen.
        if (id == R.id.btnrefresh) {
            ((MainActivity) getActivity()).refreshData();
            return;
        }
        Intent intent = new Intent();
        if (id == R.id.btnadsl) {
            intent.setClass(getActivity(), AdslActivity.class);
        } else if (id == R.id.btnsale || id == R.id.btnbuy) {
            intent.setClass(getActivity(), CurrBSActivity.class);
            // "0" is a sale, "1" a purchase
            intent.putExtra("opt", id == R.id.btnsale ? "0" : "1");
        } else if (id == R.id.btnpasscode) {
            intent.setClass(getActivity(), ChangePassCodeActivity.class);
        } else if (id == R.id.btnregister) {
            intent.setClass(getActivity(), RegisterActivity.class);
            // RegisterActivity receives the extra "new" with the value "new".
            intent.putExtra("new", "new");
        } else {
            // Any other id reaches this branch, so an id added to ENTRIES without its own branch
            // opens the map.
            intent.setClass(getActivity(), MapsActivity.class);
        }
        startActivity(intent);
    }
}
