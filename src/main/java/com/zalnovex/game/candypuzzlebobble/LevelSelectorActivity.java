/*
 * Shows a grid of numbered levels, marks which ones can be played based on the saved unlock
 * progress, and starts a single-player game at a tapped unlocked level. onCreate builds the grid
 * and its adapter, and the adapter reads "Unlock_level" from the shared "puzzle_bubble"
 * preferences once, in its constructor. A tap on an unlocked cell stores the chosen level under
 * "level" in the same preferences, hands over to the game activity and closes this screen. A tap
 * on a locked cell vibrates, plays an animation and shows a toast.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.game.common.ui.ViewUtils;

public class LevelSelectorActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private Activity activity;
    private GridView levelGrid;
    private LevelAdapter levelAdapter;
    private Vibrator vibrator;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.levelselector);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        levelGrid = (GridView) findViewById(R.id.grid_levelselector);
        levelGrid.setOnItemClickListener(this);
        levelGrid.setOnItemSelectedListener(this);

        // The adapter's constructor loads the preferences itself if needed, because the
        // preferences field is still null at this point and is only assigned a few lines below.
        levelAdapter = new LevelAdapter(this, R.layout.levelselector_level, R.id.tv_levelselector_level);
        levelGrid.setAdapter(levelAdapter);

        preferences = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        v.setSelected(true);
        // Grid positions start at 0 and level numbers start at 1, so position 0 maps to level 1.
        LevelInfo levelInfo = levelAdapter.getLevelInfo(position);
        if (levelInfo.isUnlocked()) {
            /* level selected */
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.levelselector_level_sel);
            v.startAnimation(anim);
            Intent gameIntent = new Intent(this,PuzzleBubbleSingleGameActivity.class);
            // The stored level is zero-based, so tapping level 7 writes 6. commit() writes
            // synchronously, so the value is saved before the game activity is started.
            preferences.edit().putInt("level",levelInfo.getLevel()-1).commit();
            startActivity(gameIntent);
            // Closes the selector so it is not left on the back stack beneath the game.
            finish();
            v.startAnimation(anim);
        } else {

            vibrator.vibrate(100);
            /* level locked */
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.levelselector_level_locked);
            v.startAnimation(anim);
            showLockedToast();

        }
    }



    public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {


    }

    public void onNothingSelected(AdapterView<?> av) {

    }

    /**
     * Immutable pair of a 1-based level number and a flag saying whether it may be played.
     */
    public class LevelInfo {
        private int level;
        private boolean unlocked;

        public LevelInfo(int level, boolean unlocked) {
            this.level = level;
            this.unlocked = unlocked;
        }

        public int getLevel() {
            return level;
        }

        public boolean isUnlocked() {
            return unlocked;
        }
    }

    /**
     * Grid adapter over a fixed table of levels keyed 1 to 640, built once from the saved unlock
     * progress; ArrayAdapter's own item list stays empty.
     */
    class LevelAdapter extends ArrayAdapter {

        private final SparseArray<LevelInfo> levels;
        private Activity activity;

        public LevelAdapter(Activity context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            activity = context;

            levels = new SparseArray<LevelInfo>();
            if(preferences == null)
                preferences = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);

            // "Unlock_level" defaults to 0, and the level one beyond it is also open, so a fresh
            // install unlocks only level 1; a saved value of 3 unlocks levels 1 to 4.
            int savedLevel = preferences.getInt("Unlock_level",0);
            // 40 * 16 gives 640 levels, keys 1 through 640.
            for (int i = 1; i <= 40 * 16 ; i++) {
                levels.put(i, new LevelInfo(i, i<=savedLevel + 1));
            }
        }

        /**
         * Restyles the cell on every bind, because a recycled view may still carry the previous
         * cell's background, text or enabled state. Locked cells are disabled and lose their
         * number.
         */
        private View bindView(View view, int position) {

            LevelInfo levelInfo = getLevelInfo(position);

            TextView tv = (TextView) view.findViewById(R.id.tv_levelselector_level);
            tv.setBackgroundResource(R.drawable.levelselector_level);
            tv.setText(String.valueOf(levelInfo.getLevel()));

            if (levelInfo.isUnlocked()) {
                tv.setEnabled(true);
                tv.setBackgroundResource(R.drawable.unlocked);
            } else {
                tv.setEnabled(false);
                tv.setBackgroundResource(R.drawable.locked);
                tv.setText("");
            }

            return view;
        }

        /**
         * Returns null for a position outside 0 to count-1, since SparseArray.get yields null for
         * a missing key.
         */
        public LevelInfo getLevelInfo(int position) {
            return levels.get(position+1);
        }

        @Override
        public int getCount() {
            // The count comes from the level table, not from ArrayAdapter's empty list.
            return levels.size();
        }

        @Override
        public Object getItem(int position) {
            return getLevelInfo(position);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the cell and sets its text from
            // getItem(position).toString(); bindView then overwrites that text with the level
            // number or clears it.
            return bindView(super.getView(position, convertView, parent), position);
        }

        @Override
        public void notifyDataSetChanged() {
            levels.clear();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Each locked tap builds a new toast from a custom layout, centred vertically.
     */
    private void showLockedToast() {
        View view = ViewUtils.inflate(this, R.layout.levelselector_toast_level_locked);

        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }


}
