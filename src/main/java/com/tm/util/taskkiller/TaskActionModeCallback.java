/*
 * Runs the contextual action mode for selecting tasks in a MultiSelector-backed list. It inflates
 * the task menu, titles the mode with a prompt or the selection count, and forwards the end-tasks
 * action and the mode's teardown to a TaskActionListener. The ActionMode is stored in
 * onPrepareActionMode so updateTitle can change its title later; before that, updateTitle does
 * nothing.
 */
package com.tm.util.taskkiller;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.evnedex.tmplus.R;

public class TaskActionModeCallback extends ModalMultiSelectorCallback implements ActionMode.Callback {
    private ActionMode actionMode;
    private TaskActionListener listener;

    public TaskActionModeCallback(MultiSelector multiSelector, TaskActionListener listener) {
        super(multiSelector);
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_task_manager, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);

        actionMode = mode;

        // Each time the mode is prepared, the title goes back to the prompt.
        updateTitle(0);

        return true;
    }


    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean handled = false;

        // Only the end-tasks item is handled, and only when a listener exists; otherwise false
        // tells the system the click was not consumed.
        if (menuItem.getItemId() == R.id.endTasks) {
            if (listener != null) {
                listener.onEndTasksRequested();
                actionMode.finish();
                // Selections are cleared right after the mode is finished, so the list leaves
                // selection state together with the menu.
                getMultiSelector().clearSelections();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        super.onDestroyActionMode(actionMode);

        getMultiSelector().clearSelections();
        listener.onActionModeDestroyed();
    }

    /**
     * A count of 0 shows the prompt string; any other value is shown as its number, for example 3
     * becomes "3".
     */
    public void updateTitle(int val) {
        if (actionMode != null) {
            if (val == 0) {
                actionMode.setTitle(R.string.task_choose);
            } else {
                actionMode.setTitle(Integer.toString(val));
            }
        }
    }

    public interface TaskActionListener {
        void onEndTasksRequested();

        void onActionModeDestroyed();
    }
}
