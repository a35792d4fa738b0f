/*
 * Common screen behaviour: each frame clears to white, advances the stage and draws it, and a
 * resize updates the viewport. Every input method returns false, so a subclass that joins this
 * screen to its stage in the multiplexer only receives what the stage leaves unconsumed. The
 * fields are only declared here. A subclass must fill stage and viewport, normally in show(),
 * before render or resize run, or those calls throw.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.melvodor.pentascore.PentaScore;

/**
 * Base of the screens: each one builds its stage in show() and receives the input its stage
 * leaves unconsumed.
 */
public abstract class BaseScreen implements Screen, InputProcessor {
    /**
     * Opaque white; render() clears to it before drawing.
     */
    protected static final Color BACKGROUND_COLOR = new Color(1f, 1f, 1f, 1f);

    /**
     * The game object; getString reaches the resource manager through it.
     */
    protected PentaScore main;
    protected SpriteBatch batch;
    protected OrthographicCamera camera;
    protected Viewport viewport;
    protected InputMultiplexer multiplexer;
    protected Stage stage;
    protected Skin skin;
    protected Table table;

    public BaseScreen(PentaScore _main) {
        main = _main;
    }

    /**
     * Strings come from the single bundle that ResourceManager loaded, so every screen shows the
     * same language.
     */
    public String getString(String key) {
        return main.getResourceManager().getString(key);
    }

    /**
     * Leaves the screen; there is no other screen to go to
     */
    public void transitionToMain() {
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(BACKGROUND_COLOR.r, BACKGROUND_COLOR.g, BACKGROUND_COLOR.b, BACKGROUND_COLOR.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The step is clamped to 1/60 s. A slow frame of, say, 0.5 s advances the stage's actions
        // by only 0.0167 s instead of jumping ahead.
        stage.act(Math.min(delta, 1 / 60f));
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true re-centres the camera on the new size, so the stage keeps its origin in the
        // lower-left corner.
        viewport.update(width, height, true);
    }

    @Override
    public void show() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean keyDown(int keycode) {
        // false lets the event travel on to the next processor in a multiplexer.
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
