/*
 * Launches the app and checks three things: it opens on the composer, the composer's first root
 * child (a table) has four visible image buttons, and the page label reads 1/1.
 */
package com.melvodor.pentascore.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.junit.Test;

public class StartTest extends ScreenTestBase {

    @Test
    public void launcherShowsTheComposer() throws Exception {
        start();
        assertTrue(game().getScreen() instanceof Composer);
        Table buttons = (Table) composer().stage.getRoot().getChild(0);
        int imageButtons = 0;
        for (Actor actor : buttons.getChildren()) {
            if (actor instanceof ImageButton && actor.isVisible()) imageButtons++;
        }
        assertEquals(4, imageButtons);
        assertEquals("1/1", composer().pageLabel.getText().toString());
    }
}
