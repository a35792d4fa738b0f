/*
 * Shows a help sequence that runs once with no user input and then offers a way back to the
 * composer. show() builds a stage holding a dimming modal background and a hidden back button in a
 * table that fades in, then hooks up input and starts the script. The script runs on a timer task
 * with zero delay. It steps through the images help1 to help9, slides an arrow or hand sprite
 * across them, and shows localized messages over the modal background. It ends by leaving the
 * "questions" message up, fading in the back button and cancelling its timer. The back button goes
 * to the composer. keyDown handles no keys, and the back key is not caught.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.melvodor.pentascore.PentaScore;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a scripted tutorial. A timer thread moves the arrow sprite by hand and swaps stage images,
 * and render() only draws whatever state it has reached. Both hold the screen's lock, which the
 * script lets go of while it sleeps.
 */
public class Help  extends BaseScreen {
    /**
     * helpImage is the picture for the current step and is replaced at each change.
     * modalBackground is added and removed to dim the scene while a message shows.
     */
    private Image helpImage, modalBackground;
    private TextButton btnBack;
    Label msgLabel;
    /**
     * Drawn by render() outside the stage. The script reassigns it between the arrow and the hand
     * sprites, and render() draws whichever it holds.
     */
    Sprite flecha;
    /**
     * Stays null until the script reaches the tempo step. render() skips it while it is null.
     */
    Sprite tempoSet;

    public Help(PentaScore _main) {
        super(_main);
    }

    @Override
    public synchronized void render (float delta) {
        Gdx.gl.glClearColor(BACKGROUND_COLOR.r, BACKGROUND_COLOR.g, BACKGROUND_COLOR.b, BACKGROUND_COLOR.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        batch.setProjectionMatrix(camera.combined);

        // Frame time is capped at 1/60 s, so a slow 0.05 s frame advances the fades by only about
        // 0.0167 s.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 60f));
        stage.draw();

        // Sprites and the label are drawn after the stage, so they appear above the images and the
        // modal background.
        batch.begin();
        if (flecha !=null )
            flecha.draw(batch);
        if (tempoSet !=null )
            tempoSet.draw(batch);
        // msgLabel is never added to the stage. It is drawn here directly with parent alpha 1.
        if (msgLabel!=null)
            msgLabel.draw(batch,1);

        batch.end();

        camera.update();
        batch.setProjectionMatrix(camera.combined);

    }

    @Override
    public void show() {
        // The back key is not caught, so Android's back button goes to the system rather than to
        // keyDown.
        Gdx.input.setCatchBackKey(false);
        Gdx.input.setCatchMenuKey(false);
        batch = new SpriteBatch();

        camera = new OrthographicCamera();
        viewport = new StretchViewport(1136, 640, camera);
        multiplexer = new InputMultiplexer();
        skin = main.getResourceManager().getGuiSkin();
        flecha = skin.getSprite("flecha");
        // Invisible until the script's first fadeInFlecha.
        flecha.setAlpha(0);
        btnBack = new TextButton(main.getResourceManager().getString("back"), skin, "help_button");
        msgLabel = new Label("", skin, "bpm");
        msgLabel.setPosition(100,465);
        msgLabel.setFontScale(0.5f);
        msgLabel.setVisible(false);

        stage = new Stage(viewport);

        modalBackground =  new Image(skin.getDrawable("modal_background"));
        helpImage = new Image(skin.getDrawable("help1"));

        table = new Table();
        table.align(Align.top);

        table.row().expandX().expandY();
        // Hidden until the script's final step fades it in and shows it.
        btnBack.addAction(Actions.hide());
        table.add(btnBack).align(Align.center).padTop(200);
        table.getColor().a = 0f;

        stage.addActor(modalBackground);

        stage.addActor(table);

        table.addAction(Actions.fadeIn(0.25f));
        table.setFillParent(true);
        table.pack();

        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);

        setButtonActions();
        startTutorial();

    }

    // Runs the animated tutorial on a background timer thread
    void startTutorial(){
        // A new timer is made on each call. Its cancel() at the end of the script stops its thread
        // once this task returns.
        final Timer helpTimer= new Timer();
        helpTimer.schedule(new TimerTask() {
            @Override
            public void run()   {
                // The whole script holds the screen's lock. Each sleep() waits on it, which lets
                // render() take its frames in between.
                synchronized (Help.this) {
                    // The root is made transparent and then faded in over 1 s, so the first image
                    // appears gradually.
                    stage.getRoot().getColor().a = 0f;
                    stage.getRoot().removeActor(modalBackground);
                    stage.addActor(helpImage);
                    stage.getRoot().addAction(Actions.fadeIn(1f));
                    sleep(1000);
                    flecha.setPosition(215,  350);
                    flecha.rotate90(false);
                    fadeInFlecha();
                    // Moves 2 units per step from y 350 down to 100, which is 125 steps with at
                    // least 5 ms each, about 0.6 s.
                    while (flecha.getY()>100) {
                        flecha.setPosition(flecha.getX(), flecha.getY() - 2);
                        sleep(5);
                    }
                    msgLabel.setPosition(250,350);
                    showMessage("help1", false);
                    fadOutFlecha();
                    changeStageImage("help2");
                    flecha.rotate90(true);
                    flecha.setPosition(400,  550);
                    fadeInFlecha();
                    while (flecha.getX()>100){
                        flecha.setPosition(flecha.getX()-2, flecha.getY());
                        sleep(5);
                    }
                    // From here on render() also draws the tempo sprite, starting at alpha 0.
                    tempoSet = skin.getSprite("help_tempo");
                    tempoSet.setAlpha(0);
                    tempoSet.setPosition(400,150);
                    fadeInTempo();
                    sleep( 2500);
                    fadOutTempo();

                    fadOutFlecha();
                    changeStageImage("help3");
                    flecha.setPosition(400, 100);
                    flecha.rotate90(false);
                    fadeInFlecha();
                    while (flecha.getX()<600) {
                        flecha.setPosition(flecha.getX()+2, flecha.getY());
                        sleep(10);
                    }
                    showMessage("help3", false);

                    fadOutFlecha();
                    sleep( 500);

                    changeStageImage("help4");
                    flecha.setPosition(950, 250);
                    fadeInFlecha();
                    while (flecha.getY()>100) {
                        flecha.setPosition(flecha.getX(), flecha.getY() - 2);
                        sleep(10);
                    }
                    showMessage("help4", false);
                    stage.addActor(modalBackground);
                    // From here render() draws the hand sprite. It slides 3 units per step from x
                    // 950 to 300, then back to 900.
                    flecha = skin.getSprite("hand");
                    flecha.setPosition(950, 250);
                    while (flecha.getX()>300) {
                        flecha.setPosition(flecha.getX() - 3, flecha.getY());
                        sleep(5);
                    }
                    stage.getRoot().removeActor(modalBackground);
                    stage.getRoot().removeActor(helpImage);
                    // Swapped directly, with no fade, while the hand is mid-gesture.
                    helpImage = new Image(skin.getDrawable("help3"));
                    stage.addActor(helpImage);

                    sleep( 500);
                    stage.addActor(modalBackground);
                    while (flecha.getX()<900) {
                        flecha.setPosition(flecha.getX() + 3, flecha.getY());
                        sleep(5);
                    }

                    stage.getRoot().removeActor(modalBackground);
                    stage.getRoot().removeActor(helpImage);
                    helpImage = new Image(skin.getDrawable("help4"));
                    stage.addActor(helpImage);
                    fadOutFlecha();
                    // The arrow sprite is restored for the remaining steps.
                    flecha = skin.getSprite("flecha");

                    sleep( 1500);

                    changeStageImage("help5");
                    // Two quarter turns make a half turn, pointing the arrow the opposite way.
                    flecha.rotate90(true);
                    flecha.rotate90(true);
                    flecha.setPosition(665, 425);
                    fadeInFlecha();
                    showMessage("help5", false);

                    flecha.setPosition(215, 100);
                    flecha.rotate90(true);
                    flecha.rotate90(true);
                    while (flecha.getX()<850) {
                        flecha.setPosition(flecha.getX()+2, flecha.getY());
                        sleep(10);
                    }
                    fadOutFlecha();
                    sleep( 500);

                    changeStageImage("help6");
                    flecha.rotate90(true);
                    flecha.rotate90(true);
                    flecha.setPosition(665, 425);
                    fadeInFlecha();
                    showMessage("help6", false);
                    fadOutFlecha();
                    sleep( 500);
                    changeStageImage("help7");
                    flecha.rotate90(true);
                    flecha.setPosition(175, 275);
                    fadeInFlecha();
                    sleep( 2000);
                    fadOutFlecha();
                    sleep( 500);
                    changeStageImage("help8");
                    flecha.rotate90(true);
                    flecha.setPosition(230, 100);
                    fadeInFlecha();
                    while (flecha.getX()<500) {
                        flecha.setPosition(flecha.getX()+2, flecha.getY());
                        sleep(10);
                    }

                    fadOutFlecha();
                    showMessage("help8", false);
                    changeStageImage("help9");
                    flecha.rotate90(true);
                    flecha.setPosition(800, 565);
                    fadeInFlecha();
                    sleep( 2000);

                    fadOutFlecha();
                    sleep( 500);
                    // The 450 ms wait lets the 0.5 s fade-out nearly finish before the image is
                    // removed.
                    stage.getRoot().addAction(Actions.fadeOut(0.5f));
                    sleep(450);
                    stage.getRoot().removeActor(helpImage);
                    stage.getRoot().addAction(Actions.fadeIn(0.5f));
                    // Final message: ultimo true leaves the text up without waiting. The modal
                    // background is removed right after.
                    showMessage("questions", true);
                    stage.getRoot().removeActor(modalBackground);
                    btnBack.addAction(Actions.fadeIn(1f));
                    btnBack.addAction(Actions.show());
                    helpTimer.cancel();
                }
            }

        }, 0);
    }

    /**
     * Puts the dimming background up and shows the localized text for key msg. For any message but
     * the last, this blocks for 3.5 s, clears both, then pauses 0.5 s, about 4 s in all.
     */
    void showMessage(String msg, boolean ultimo){
        stage.addActor(modalBackground);
        msgLabel.setText(main.getResourceManager().getString(msg));
        if (!ultimo) {
            sleep(3500);
            stage.getRoot().removeActor(modalBackground);
            msgLabel.setText("");
            sleep(500);
        }

    }
    /**
     * Fades the root out over 1 s, waits 950 ms, swaps in the named image and starts a 1 s
     * fade-in. It returns without waiting for that fade-in to finish.
     */
    void changeStageImage(String image){
        stage.getRoot().addAction(Actions.fadeOut(1f));
        sleep(950);
        stage.getRoot().removeActor(helpImage);
        helpImage = new Image(skin.getDrawable(image));
        stage.addActor(helpImage);
        stage.getRoot().addAction(Actions.fadeIn(1f));
    }

    /**
     * 100 steps about 5 ms apart, about 0.5 s. Each value is set before it is incremented, so the
     * values run 0, 0.01, up to about 0.99. The fade-out helpers mirror this, from 1 down to about
     * 0.01.
     */
    void fadeInFlecha(){
        float alfa = 0;
        for (int i=0; i<100;i++){
            flecha.setAlpha(alfa);
            alfa += .01;
            sleep(5);
        }
    }
    void fadOutFlecha(){
        float alfa = 1;
        for (int i=0; i<100;i++){
            flecha.setAlpha(alfa);
            alfa -= .01;
            sleep(5);
        }
    }
    void fadeInTempo(){
        float alfa = 0;
        for (int i=0; i<100;i++){
            tempoSet.setAlpha(alfa);
            alfa += .01;
            sleep(5);
        }
    }
    void fadOutTempo(){
        float alfa = 1;
        for (int i=0; i<100;i++){
            tempoSet.setAlpha(alfa);
            alfa -= .01;
            sleep(5);
        }
    }

    /**
     * Sleeps without the screen's lock, so render() draws meanwhile and never while the script
     * changes the stage, the sprites or the label.
     */
    void sleep(long millis) {
        // wait() releases the screen's lock for up to millis ms. The caller must hold that lock,
        // as the script does; otherwise wait throws IllegalMonitorStateException.
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // An interrupt is only printed, and the script carries on with its next step.
            e.printStackTrace();
        }
    }

    void setButtonActions() {
        btnBack.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.gotoComposer();
            }
        });
    }

    @Override
    public boolean keyDown (int keycode) {
        // Returns false for every key, so this screen handles no key presses itself.
        return false;
    }
}
