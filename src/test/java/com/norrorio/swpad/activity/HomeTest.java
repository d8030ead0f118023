/*
 * Starts Home with no servers set up, checks that the list shows only the Tutorial, and creates a
 * song through the new-song dialog. It then checks that the dialog starts NewSong with the title,
 * and that after pause and resume Home lists two songs.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;

import com.norrorio.swpad.R;
import com.norrorio.swpad.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startListsTheTutorialAndANewSongOpensAndIsListed() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        String screen = Screens.texts(home.getWindow().getDecorView());
        assertTrue(screen, screen.contains("All My Songs (1)") && screen.contains("Tutorial"));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        Screens.enter(Screens.dialog(home, "New_Song_Alert"), "Rainy Day");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NewSong.class.getName(), opened.getComponent().getClassName());
        assertEquals("Rainy Day", opened.getStringExtra("Title"));

        // Pause and resume make Home show the song list anew; NewSong is never run here, so the
        // song must already be stored once the dialog is answered.
        controller.pause().resume();
        screen = Screens.texts(home.getWindow().getDecorView());
        assertTrue(screen, screen.contains("All My Songs (2)") && screen.contains("Rainy Day"));
    }
}
