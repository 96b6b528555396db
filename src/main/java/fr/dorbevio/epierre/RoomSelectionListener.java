/*
 * Passes the Chambres suite picker's choice to MainActivity: each selection stores the one-based
 * suite number in room and reloads that suite's calendar into the given container, while clearing
 * the selection does nothing.
 */
package fr.dorbevio.epierre;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

class RoomSelectionListener implements AdapterView.OnItemSelectedListener {
    private final MainActivity activity;
    private final LinearLayout target;

    RoomSelectionListener(final MainActivity activity, final LinearLayout target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Position 0 is Suite 1; room must be set before calendar() because calendar() reads it to
        // build the endpoint.
        activity.room = position + 1;
        activity.calendar(target);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
