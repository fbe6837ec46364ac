package com.evviren.boom.hero.shooter;

import android.app.Activity;

/**
 * Stand-in for the game's own start activity, the host program that this SDK hands over to. The
 * game is not rebuilt here: this empty screen only lets source_start_class name a real class.
 */
public class GameActivity extends Activity {
}
