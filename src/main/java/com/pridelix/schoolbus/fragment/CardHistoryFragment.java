/*
 * Shows a vertical list of the shared StudentCardHistoryContent.ITEMS through
 * MyCardHistoryRecyclerViewAdapter, and a tap on an item pops a short Toast with that item's
 * student field. It takes no arguments and keeps no state of its own.
 */
package com.pridelix.schoolbus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.adapter.MyCardHistoryRecyclerViewAdapter;
import com.pridelix.schoolbus.entity.StudentCardHistoryContent;

/**
 * A fragment representing a list of Items.
 */
public class CardHistoryFragment extends Fragment {


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CardHistoryFragment() {
    }

    /**
     * An empty Bundle is set so getArguments() returns non-null.
     */
    public static CardHistoryFragment newInstance() {
        CardHistoryFragment fragment = new CardHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is discarded; nothing is read from the arguments.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_history_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // The list is wired only when the layout root is itself a RecyclerView; otherwise the
            // view is returned with no adapter.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter gets the static ITEMS list, so every instance shows the same items.
            MyCardHistoryRecyclerViewAdapter adapter=new MyCardHistoryRecyclerViewAdapter(StudentCardHistoryContent.ITEMS);
            // Runs on tap, using getActivity() as the Toast's context and LENGTH_SHORT as its
            // duration.
            adapter.setOnListFragmentInteractionListener(item -> Toast.makeText(getActivity(),item.student,Toast.LENGTH_SHORT).show());
            recyclerView.setAdapter(adapter);
        }
        return view;
    }


}
