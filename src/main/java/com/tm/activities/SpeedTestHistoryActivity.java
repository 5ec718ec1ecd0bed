package com.tm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.NetworkFeedback;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.view.recycler.DividerItemDecoration;
import com.tm.view.recycler.ItemClickListener;

import java.util.List;

/**
 * Lists the stored speed and video tests. A click opens the detail screen of that test; the menu
 * shows them on the map.
 */
public class SpeedTestHistoryActivity extends TMActivity implements ItemClickListener.OnItemClickCallback {

    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;

    private List<NetworkType> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_history);
        ButterKnife.bind(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();

        results = SpeedTestResultStore.loadAll();
        mRecyclerView.setAdapter(new HistoryAdapter(this, results, this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_speed_test_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history_map) {
            startActivity(new Intent(this, SpeedTestHistoryMapActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        startActivity(TestHistoryDetailActivity.createIntent(this, results.get(position)));
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SPEED;
    }

    static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

        private final Context context;
        private final List<NetworkType> items;
        private final ItemClickListener.OnItemClickCallback callback;

        HistoryAdapter(Context context, List<NetworkType> items, ItemClickListener.OnItemClickCallback callback) {
            this.context = context;
            this.items = items;
            this.callback = callback;
        }

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.elem_speed_test_history, parent, false));
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, int position) {
            final NetworkType item = items.get(position);
            holder.date.setText(TimeFormat.formatDateAndTime(item.getTimestamp()));
            holder.network.setText(NetworkFeedback.getNetworkLabel(item));
            if (item.isVideoTest()) {
                holder.values.setText(item.getVideoTitle());
            } else {
                holder.values.setText(context.getString(R.string.st_history_speeds,
                        TrafficFormat.formatBytes(context, item.getDownloadSpeed(), 2),
                        TrafficFormat.formatBytes(context, item.getUploadSpeed(), 2)));
            }
            holder.itemView.setOnClickListener(new ItemClickListener(position, callback));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class HistoryHolder extends RecyclerView.ViewHolder {
            final TextView date;
            final TextView network;
            final TextView values;

            HistoryHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.tv_history_date);
                network = itemView.findViewById(R.id.tv_history_network);
                values = itemView.findViewById(R.id.tv_history_values);
            }
        }
    }
}
