/*
 * Binds Goal objects to goallist_item rows in a RecyclerView. update swaps in a copy of the list
 * and rebinds every row. updateClocks rebinds every row with the CLOCK payload, which resets only
 * the countdown text and leaves colour, rate and thumbnail as they were. One deadbeat flag applies
 * to all rows at once. A click looks up its goal by the holder's position at the moment of the
 * click, so it follows rows that moved after binding.
 */
package com.belvolix.belvolix.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of the goal list: goal name, title, rate, thumbnail and the safe-days countdown on the
 * lane colour. A tap opens the goal through GoalListView.onGoalSelected.
 */
public class GoalListAdapter extends RecyclerView.Adapter<GoalListAdapter.GoalViewHolder>
{
    // Payload for rebinding only the countdown text.
    private static final Object CLOCK = new Object();

    private final GoalListView mGoalListView;
    /**
     * The constructor keeps the caller's list itself; only update makes a copy.
     */
    private ArrayList<Goal> mGoals;
    private boolean mDeadbeat;

    static class GoalViewHolder extends RecyclerView.ViewHolder
    {
        final TextView goal;
        final TextView title;
        final TextView rate;
        final TextView safebuf;
        final ImageView thumb;

        GoalViewHolder(View v)
        {
            super(v);
            goal = v.findViewById(R.id.gli_goal);
            title = v.findViewById(R.id.gli_title);
            rate = v.findViewById(R.id.gli_rate);
            safebuf = v.findViewById(R.id.gli_safebuf);
            thumb = v.findViewById(R.id.gli_thumb);
        }
    }

    public GoalListAdapter(GoalListView goalListView, ArrayList<Goal> goals, boolean deadbeat)
    {
        mGoalListView = goalListView;
        mGoals = goals;
        mDeadbeat = deadbeat;
    }

    // The list is copied, so later changes to the caller's list reach the rows only through here.
    public void update(ArrayList<Goal> goals, boolean deadbeat)
    {
        mGoals = new ArrayList<Goal>(goals);
        mDeadbeat = deadbeat;
        notifyDataSetChanged();
    }

    public void updateClocks()
    {
        // With an empty list the range is zero and no row is rebound.
        notifyItemRangeChanged(0, mGoals.size(), CLOCK);
    }

    @Override
    public int getItemCount()
    {
        return mGoals.size();
    }

    @NonNull
    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.goallist_item, parent, false);
        final GoalViewHolder holder = new GoalViewHolder(v);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int position = holder.getBindingAdapterPosition();
                // NO_POSITION while the row is being removed or the data is pending layout; such a
                // click is ignored.
                if (position == RecyclerView.NO_POSITION) return;
                Goal g = mGoals.get(position);
                mGoalListView.onGoalSelected(g.mUserID, g.mGoalID);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position, @NonNull List<Object> payloads)
    {
        // An empty payload list, as from notifyDataSetChanged or a first bind, takes the full
        // bind.
        if (payloads.contains(CLOCK))
            holder.safebuf.setText(countdownText(mGoals.get(position)));
        else
            onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position)
    {
        Goal g = mGoals.get(position);
        holder.goal.setText(g.mGoalID);
        holder.title.setText(g.mTitle);
        holder.safebuf.setText(countdownText(g));
        // The colour is set only on full binds, so a CLOCK rebind keeps the old colour even when
        // the countdown text changes.
        holder.safebuf.setBackgroundColor(Utilities.getColor(g.mLane * g.mYaw, g.mSafeDays, g.nearSuccess()));
        // Deadbeat users see neither rate nor graph, as on the goal screen.
        if (mDeadbeat)
        {
            holder.rate.setText("");
            holder.thumb.setVisibility(View.GONE);
        }
        else
        {
            // The gli_rate string carries the placeholder "rrr", which is replaced by the goal's
            // rate text.
            holder.rate.setText(mGoalListView.getText(R.string.gli_rate).toString().replace("rrr", g.gunits_per_runits_text()));
            holder.thumb.setImageBitmap(g.mThumb);
            // Set back to visible because a recycled holder may last have been bound while the
            // deadbeat flag was on.
            holder.thumb.setVisibility(View.VISIBLE);
        }
    }

    // RIP and FIN from safeDayText become the localized labels, as on the goal screen.
    private String countdownText(Goal g)
    {
        return g.safeDayText(false)
                .replace("RIP", mGoalListView.getText(R.string.gli_safebuf_label_fail))
                .replace("FIN", mGoalListView.getText(R.string.gli_safebuf_label_done));
    }
}
