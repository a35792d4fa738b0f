/*
 * Records notes from audio input, lays them out on two staves per page, and lets the user play,
 * edit, page through, save and share them. A background YinAnalystThread sends pitch readings to
 * handleDetectedPitch. While recording, that method turns runs of one pitch into addNote calls,
 * and addNote places each note on the current staff and rolls over to a new page after 26 notes.
 * The shown page lives in notas and stored pages in paginas; savePage, reconstructPages and the
 * page-change methods copy between them, and render draws notas every frame. render, addNote and
 * changePageUp lock the screen against each other so the analysis thread and page timer never
 * change notas mid-frame. Playback builds one audio file from unmuted notes and turns pages on a
 * java.util.Timer, while touch input selects notes for editing or swipes between pages, and open
 * dialogs set showingDialogs to block that input.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.melvodor.pentascore.IPlatformHandler;
import com.melvodor.pentascore.PentaScore;
import com.melvodor.pentascore.Utils;
import com.melvodor.pentascore.sound.DetectedPitchHandler;
import com.melvodor.pentascore.sound.MusicalNote;
import com.melvodor.pentascore.sound.NoteRecognizer;
import com.melvodor.pentascore.sound.SoundException;
import com.melvodor.pentascore.sound.Yin;
import com.melvodor.pentascore.tuanisads.TuanisAdsManager;
import com.melvodor.pentascore.tuanisads.TuanisNews;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen composer
 * On the top left, see if the metronome is on and the current BPM
 *
 */
public class Composer extends BaseScreen {
    private Sprite fondo;
    private ImageButton btnRecord;
    private ImageButton btnPlay;
    private ImageButton btnTrash;
    private ImageButton btnMute;
    private ImageButton btnBack;
    /**
     * Pitch-analysis thread; it is created and started once in show, reused when the screen is
     * shown again, and stopped through isAlive and interrupt in transitionToMain.
     */
    private YinAnalystThread hilo;
    /**
     * True while recording; it gates note creation in handleDetectedPitch and the metronome light
     * in startBip, and it blocks note selection and page swiping.
     */
    private boolean isRunning;
    /**
     * True while the sheet plays; render polls for the end of playback through startCheckingStop,
     * and the page timer stops turning pages once this is false.
     */
    private boolean isPlaying;
    /**
     * Keeps YinAnalystThread looping; only transitionToMain clears it.
     */
    private boolean isAlive;
    private Image light;
    Label msgLabel;
    private ImageButton btnSave;
    private ImageButton btnUp;
    private ImageButton btnDown;
    private ImageButton btnOptions;
    /**
     * Set by touchDragged and cleared by touchDown and touchUp; touchUp treats a dragged gesture
     * as a page swipe rather than a tap.
     */
    private boolean dragging;
    private boolean isPaused;

    /**
     * World coordinates of the last press, kept until touchUp so the horizontal swipe distance can
     * be measured; null between gestures.
     */
    Vector3 downTouchPos;

    /**
     * Notes of the page being shown: render draws these and addNote appends here while recording.
     * savePage copies them into paginas, and page changes refill them from paginas.
     */
    private Array<MusicalNote> notas;
    /**
     * Stored pages in order, where index currentPage - 1 is the shown page. Playback, saving,
     * deletion and the dimming helpers walk these pages, not notas.
     */
    private Array<Page> paginas;
    /**
     * Metronome period in milliseconds from calculateSleepBpm; startBip splits it into equal on
     * and off halves.
     */
    long sleepTime;
    private Table tableOptions;

    private BaseSelector bpmSelector;
    private float bpm;
    /**
     * Twelve notes on the upper staff plus fourteen on the lower one, the same split that addNote
     * and reconstructPages use.
     */
    private static final int MAX_PAGE_SIZE = 26;
    private Image modalBackground;
    private Image modalBackgroundDarker;
    /**
     * Makes touchDragged add modalBackground only once per gesture; touchUp removes the backdrop
     * and resets this flag.
     */
    private boolean addedModalBack;
    /**
     * Indexed by staff number: 0 is the upper staff and 1 the lower one, and each map gives note
     * names their Y positions.
     */
    private Array<ArrayMap<String, Float>> notesPositions;
    private ArrayMap<String, Float> notesPositions0;
    private ArrayMap<String, Float> notesPositions1;
    /**
     * Note names mapped to frequencies in ascending semitone order from G3 to F6#; the up and down
     * buttons rely on this insertion order to step a note by one semitone with getKeyAt.
     */
    private ArrayMap<String, Float> notesFrequencies;

    //El siguiente par de variables contienen la ultima nota detectada y el tiempo
    //en el cual fue detectada. Se utiliza para calcular la duracion
    private String currentNote;
    private float currentTime;
    private float currentFreq;
    /**
     * True until the first pitch is identified; that first reading only starts timing and adds no
     * note.
     */
    private boolean firstDetection;
    private float currentXPosition;
    /**
     * Number of notes already placed on the current staff; 12 fill the upper staff and 14 the
     * lower one, and the count also picks the next X slot.
     */
    private int notesAdded;
    /**
     * Staff that new notes go on while recording or rebuilding pages: 0 for the upper staff, 1 for
     * the lower.
     */
    private int pentagramaActual;
    /**
     * Staff of the note selected by touch; touchUp derives it from the note's Y, and the up and
     * down buttons use it to reposition the note.
     */
    private int pentagramaActualClicked;
    /**
     * Pages are counted from 1; render shows them as currentPage/pagesCount.
     */
    int pagesCount;
    int currentPage;

    Label pageLabel;
    /**
     * Notes that sit outside the staff lines and need ledger lines, a flipped symbol or both, as
     * drawn by addPalitosAndRotate.
     */
    private Array<String> needPalito;
    /**
     * Empty until the project is saved or restored. An empty name makes saveProject generate one
     * and makes the save button send non-premium users to the upgrade dialog.
     */
    String currentProjectName;

    Vector2 touchNoteOriginalPosition;
    Calendar touchDownTime;
    Calendar touchUpTime;
    /**
     * Note picked by a touch; the up, down, mute and trash buttons act on it, and mute, trash and
     * back clear it when done.
     */
    MusicalNote touchedNote;
    Array<Sprite> palitosTouched;

    /**
     * Drives the metronome light while recording and is recreated each time recording starts.
     */
    Timer countCrono;
    /**
     * Created at the end of playNotes so that startCheckingStop has a timer to schedule on once
     * isPlaying is true.
     */
    Timer completeCrono;
    Timer pageChangerTimer;

    Preferences prefs;

    /**
     * While true, touchDown, touchUp and touchDragged ignore input; the buttons that close each
     * dialog set it back to false.
     */
    boolean showingDialogs;

    //Dialogs
    Dialog rateDialog;
    Dialog clearDialog;
    Dialog newDialog;
    Dialog savedDialog;
    Dialog proDialog;

    TextButton btnNew;
    TextButton btnOpen;
    TextButton btnCancel;
    TextButton btnClear;
    TextButton btnHelp;

    //IAPs
    final String IAP_CONSUMEABLE = "pentascore_premium";
    final String GOOGLEKEY = "com.melvodor.pentascore";


    /**
     * Initialize the composer
     * @param main Link to main class
     */
    public Composer(PentaScore main) {
        super(main);
        addedModalBack = false;
        notesPositions = new Array<>();
        notesPositions0 = new ArrayMap<>();
        notesPositions1 = new ArrayMap<>();
        notesFrequencies = new ArrayMap<>();
        currentNote = "";
        currentTime = 0;
        currentFreq = 0;
        firstDetection = true;
        currentXPosition = 140f;
        notesAdded = 0;
        pentagramaActual = 0;
        pentagramaActualClicked = 0;
        // Pages are numbered from 1, so even an empty sheet reports page 1 of 1.
        pagesCount = 1;
        currentPage = 1;
        needPalito = new Array<>();
        currentProjectName = "";
        // Below the staff, G3 to C4# need ledger lines; above it, G5 to F6# need a flip, ledger
        // lines or both. D4 to F5# are absent because they fit on the staff.
        needPalito.add("G3");
        needPalito.add("G3#");
        needPalito.add("A3");
        needPalito.add("B3b");
        needPalito.add("B3");
        needPalito.add("C4");
        needPalito.add("C4#");
        needPalito.add("G5");
        needPalito.add("G5#");
        needPalito.add("A5");
        needPalito.add("B5b");
        needPalito.add("B5");
        needPalito.add("C6");
        needPalito.add("C6#");
        needPalito.add("D6");
        needPalito.add("E6b");
        needPalito.add("E6");
        needPalito.add("F6");
        needPalito.add("F6#");

        isRunning = false;
        isAlive = true;
        notas = new Array<>();
        paginas = new Array<>();

    }

    /**
     * Shows a one-button notice on the stage. Its OK handler clears showingDialogs and removes
     * modalBackgroundDarker, but this method itself sets neither.
     */
    public void showRestart() {
        Dialog restartDialog = new CustomDialog("Continue", skin, "pro-dialog").text(
                main.getResourceManager().getString("restart"))
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                });
        ((CustomDialog)restartDialog).setProportions(0.60f, 0.30f);
        restartDialog.show(stage);
    }

    /**
     * Works like showRestart with the permission text; its OK handler asks the platform for the
     * permission again after closing the notice.
     */
    public void showPermissionWarning() {
        Dialog restartDialog = new CustomDialog("Continue", skin, "pro-dialog").text(
                main.getResourceManager().getString("permission"))
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                        main.getPlatformHandler().askPermission();
                    }

                });
        ((CustomDialog)restartDialog).setProportions(0.60f, 0.30f);
        restartDialog.show(stage);
    }

    /**
     * Clears the dialog state and saves, so a non-premium user can save an unnamed project without
     * the premium flag.
     */
    public void reward() {
        showingDialogs = false;
        stage.getRoot().removeActor(modalBackgroundDarker);
        this.saveProject();
    }

    public void cancelledReward() {
        Gdx.app.log("PentaScore", "Cancelled reward");
    }

    /**
     * Builds the options menu that btnOptions opens. The menu starts fully transparent and
     * btnOptions fades it in, and the choices that stay on this screen swap tableOptions back for
     * the main button table.
     */
    private void createOptionsTable() {
        btnNew = new TextButton(this.getString("start"), skin, "menu-dialog");
        btnOpen = new TextButton(this.getString("open"), skin, "menu-dialog");
        btnClear = new TextButton(this.getString("clear"), skin, "menu-dialog");
        btnHelp = new TextButton("Tutorial", skin, "menu-dialog");
        btnCancel = new TextButton(this.getString("cancel"), skin, "menu-dialog");

        btnOpen.pad(5f);
        btnClear.pad(5f);
        btnHelp.pad(5f);
        btnCancel.pad(5f);

        tableOptions = new Table();
        tableOptions.align(Align.center);
        tableOptions.getColor().a = 0;
        tableOptions.row().width(380f);
        tableOptions.add(btnClear).center().pad(15f);
        tableOptions.row().width(380f);
        tableOptions.add(btnNew).center().pad(15f);
        tableOptions.row().width(380f);
        tableOptions.add(btnOpen).center().pad(15f);
        tableOptions.row().width(380f);
        tableOptions.add(btnHelp).center().pad(15f);
        tableOptions.row().width(380f);
        tableOptions.add(btnCancel).center().pad(15f);

        tableOptions.setFillParent(true);
        tableOptions.pack();

        //actions
        btnNew.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.getPlatformHandler().trackScreenView("new_project");
                stage.addActor(table);
                stage.getRoot().removeActor(tableOptions);
                showingDialogs = true;
                stage.addActor(modalBackgroundDarker);
                newDialog.show(stage);
            }
        });

        btnClear.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.getPlatformHandler().trackScreenView("clear_notes");
                stage.addActor(table);
                stage.getRoot().removeActor(tableOptions);
                showingDialogs = true;
                stage.addActor(modalBackgroundDarker);
                clearDialog.show(stage);
            }
        });

        // Cancel is the only choice that removes the backdrop and clears showingDialogs by itself.
        btnCancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                stage.addActor(table);
                stage.getRoot().removeActor(tableOptions);
                stage.getRoot().removeActor(modalBackgroundDarker);
                showingDialogs = false;
            }
        });

        // Opening files and the tutorial leave this screen, so the menu is not torn down here.
        btnOpen.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.gotoFilesManager();
            }
        });

        btnHelp.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.gotoHelp();
            }
        });
    }

    /**
     * Main rendering method for the composer
     * @param delta Delta time
     */
    @Override
    public synchronized void render(float delta) {
        // Draws one frame: the background, the shown page's notes with their attached sprites and
        // the page label go through the SpriteBatch, then the scene2d stage is drawn on top. Each
        // frame also feeds the metronome and playback-end timers, and it keeps play and save
        // enabled only when there are notes and no conflicting activity.
        Gdx.gl.glClearColor(BACKGROUND_COLOR.r, BACKGROUND_COLOR.g, BACKGROUND_COLOR.b, BACKGROUND_COLOR.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();

        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        // Each call queues one more timer task while recording or playing. A java.util.Timer runs
        // its tasks one after another on a single thread, so these back-to-back tasks keep the
        // light blinking and the end of playback polled for as long as the state lasts.
        startBip();
        startCheckingStop();
        fondo.draw(batch);
        // With an empty page nothing can be played or saved. Otherwise save is re-enabled once
        // playback has ended, which also covers stopPlaying() leaving btnSave alone, and play is
        // disabled during recording.
        if (notas.size == 0) {
            btnSave.setDisabled(true);
            btnPlay.setDisabled(true);
        } else {
            if (!isPlaying) {
                btnSave.setDisabled(false);
            }
            btnPlay.setDisabled(isRunning);
        }
        for(MusicalNote nota : this.notas) {
            nota.draw(batch);
            // Ledger lines, dots, sharps and flats are separate sprites kept on each note, so they
            // are drawn right after it.
            for (Sprite palito : nota.getPalitos()) {
                palito.draw(batch);
            }
        }
        if (pageLabel != null) {
            // Two-digit page numbers need the smaller font: 9/9 uses 0.75, while 3/10 uses 0.5.
            if (currentPage <= 9 && pagesCount <= 9) {
                pageLabel.setFontScale(0.75f);
            } else {
                pageLabel.setFontScale(0.5f);
            }
            pageLabel.setText(currentPage + "/" + pagesCount);
            pageLabel.draw(batch, 1f);
        }
        batch.end();
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        // Stage time is capped at one 60 Hz frame, so a stall does not jump UI actions forward.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 60f));
        stage.draw();
    }

    /**
     * Starts composer logic
     */
    @Override
    public void show() {
        // Builds everything the screen needs from scratch on each show: audio capture, camera,
        // stage, buttons, dialogs and preferences. It then runs the rate, news, interstitial and
        // purchase checks. Only the analysis thread carries over between shows.
        Gdx.input.setCatchBackKey(false);
        Gdx.input.setCatchMenuKey(false);
        try {
            // Resuming capture throws IllegalStateException when recording is not allowed. The
            // catch then asks for permission, and the rest of the screen is still built.
            Yin.resumeRecoding();
            //Coming back from another screen, the same thread keeps listening
            if (hilo == null) {
                hilo = new YinAnalystThread();
                hilo.start();
            }
        } catch (IllegalStateException e) {
            //Puede fallar si no hay permiso para grabar
            Gdx.app.log("PentaScore", "Need permission");
            main.getPlatformHandler().askPermission();
        }
        isPaused = false;
        multiplexer = new InputMultiplexer();
        skin = main.getResourceManager().getGuiSkin();
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        // Every layout number in this class is in this 1136 by 640 world, which is stretched to
        // fit the screen.
        viewport = new StretchViewport(1136, 640, camera);
        fondo = new Sprite(skin.getRegion("background"));
        fondo.setPosition(0,0);
        stage = new Stage(viewport);

        //buttons
        light = new Image(skin, "circle_grey");
        // The label starts hidden; the record button and the tempo selector set its text before
        // fading it in.
        msgLabel = new Label(this.bpm + " bpm", skin, "bpm");
        msgLabel.setPosition(10f, 565);
        msgLabel.setFontScale(1.5f);

        pageLabel = new Label("---------", skin, "page");
        pageLabel.setFontScale(.75f);
        pageLabel.setPosition(1006, 0f);

        btnRecord = new ImageButton(skin, "btn_record");
        btnPlay = new ImageButton(skin, "btn_play");
        btnSave = new ImageButton(skin, "btn_file_save");
        btnOptions = new ImageButton(skin, "btn_options");

        // Holds the metronome light at the top and the record, play, save and options buttons
        // along the bottom; it fades in from alpha 0.
        table = new Table();
        table.align(Align.top);
        modalBackground = new Image(skin.getDrawable("modal_background"));
        modalBackgroundDarker = new Image(skin.getDrawable("modal_background_darker"));
        table.row().expandX().padTop(10).padLeft(20f).colspan(4);
        table.add(light).align(Align.top).align(Align.left);
        table.row().expand().align(Align.bottom).align(Align.bottom).padBottom(12f);
        btnPlay.setDisabled(true);
        btnSave.setDisabled(true);
        table.add(btnRecord).align(Align.center).align(Align.bottom).padLeft(220f).padRight(20f);
        table.add(btnPlay).align(Align.center).align(Align.bottom).padLeft(20f).padRight(20f);
        table.add(btnSave).align(Align.center).align(Align.bottom).padLeft(20f).padRight(20f);
        table.add(btnOptions).align(Align.center).align(Align.bottom).padLeft(20f).padRight(200f);
        table.getColor().a = 0f;

        // Holds the tempo label and the note editing buttons, all of them hidden until touchUp
        // selects a note.
        Table table2 = new Table();
        table2.row().align(Align.center).colspan(5).expandY().expandX();
        msgLabel.addAction(Actions.hide());
        table2.add(msgLabel).align(Align.center);
        table2.row().align(Align.center);

        btnTrash = new ImageButton(skin, "btn_trash");
        btnMute = new ImageButton(skin, "btn_mute");
        btnBack = new ImageButton(skin, "btn_back");
        btnUp = new ImageButton(skin, "btn_up");
        btnDown = new ImageButton(skin, "btn_down");
        btnTrash.addAction(Actions.hide());
        btnMute.addAction(Actions.hide());
        btnBack.addAction(Actions.hide());
        btnUp.addAction(Actions.hide());
        btnDown.addAction(Actions.hide());
        table2.add(btnUp).align(Align.center).align(Align.bottom).padLeft(150f).padRight(20f).padBottom(20f);
        table2.add(btnDown).align(Align.center).align(Align.bottom).padLeft(20f).padRight(20f).padBottom(20f);
        table2.add(btnMute).align(Align.center).align(Align.bottom).padLeft(20f).padRight(20f).padBottom(20f);
        table2.add(btnTrash).align(Align.center).align(Align.bottom).padLeft(20f).padRight(20f).padBottom(20f);
        table2.add(btnBack).align(Align.center).align(Align.bottom).padLeft(20f).padRight(150f).padBottom(20f);
        table2.addAction(Actions.fadeIn(0.01f));

        table2.setFillParent(true);
        table2.pack();
        stage.addActor(table);
        stage.addActor(table2);
        table.addAction(Actions.fadeIn(0.25f));
        table.setFillParent(true);
        table.pack();

        // Each show resets the tempo to 60 bpm, which gives a 1000 ms metronome period.
        bpm = 60;
        sleepTime = calculateSleepBpm();
        // The stage gets input first; events it does not handle reach this screen's touch and key
        // methods.
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);

        bpmSelector = new BpmSelector("", skin, "general-dialog", main, stage);
        setNotesPositions();
        setNotesFrequencies();

        buildDialogs();
        setButtonsActions();
        createOptionsTable();
        prefs = Gdx.app.getPreferences(PentaScore.class.getName());
        // times-played is read before main.incrementTimesPlayed, so the rate prompt uses the count
        // from before this showing. It appears at 100, 200 and so on, unless the user has already
        // rated or declined.
        int times_played = prefs.getInteger("times-played", 0);
        prefs.flush();
        this.main.incrementTimesPlayed();
        boolean rated = prefs.getBoolean("rated", false);
        boolean saidNoRate = prefs.getBoolean("saidNoRate", false);

        if (!rated && times_played > 0 && times_played % 100 == 0 && !saidNoRate) { //each 100 times
            showingDialogs = true;
            stage.addActor(modalBackgroundDarker);
            rateDialog.show(stage);
        }
        checkNews();

        //Show interstitial
        showIntersitial();

        // In App purchases
        setPurchaseSystem();
    }

    /**
     * Installs the in-app purchase observer unless no purchase manager exists or the premium flag
     * is already stored. Installing leads to handleInstall, which asks for restored purchases. A
     * restored or new purchase of the consumable sets premium, which removes the save prompt and
     * the interstitials; a cancelled purchase sets premium back to false.
     */
    private void setPurchaseSystem() {
        PurchaseSystem.onAppRestarted();
        if (!PurchaseSystem.hasManager() || prefs.getBoolean("premium", false)) {
            Gdx.app.log("PentaScore", "PurchaseSystem NO MANAGER");
            return;
        }

        PurchaseManagerConfig config = new PurchaseManagerConfig();
        config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(IAP_CONSUMEABLE).putIdentifierForStore("GooglePlay", GOOGLEKEY));
        config.addStoreParam("GooglePlay", GOOGLEKEY);

        PurchaseSystem.install(new PurchaseObserver() {
            @Override
            public void handleRestore(final Transaction[] transactions) {

                Gdx.app.log("PentaScore", "COMPRA HECHA - handlePurchaseS");

                for (int i = 0; i < transactions.length; i++) {

                    Gdx.app.log("PentaScore", "IAP received transaction: " + transactions[i].getIdentifier());
                    // Only the premium product id counts; other ids are just logged.
                    if (transactions[i].getIdentifier().equals(IAP_CONSUMEABLE)) {
                        main.getPlatformHandler().trackScreenView("purchase");
                        prefs.putBoolean("premium", true);
                        prefs.flush();
                    }
                }
            }

            @Override
            public void handleRestoreError(final Throwable e) {
                Gdx.app.log("PentaScore", "ERROR EN RESTORE DE COMPRA");
            }

            @Override
            public void handleInstall() {
                PurchaseSystem.purchaseRestore();
            }

            @Override
            public void handleInstallError(final Throwable e) {

            }

            @Override
            public void handlePurchase(final Transaction transaction) {
                Gdx.app.log("PentaScore", "COMPRA HECHA - handlePurchase");

                Gdx.app.log("PentaScore", "IAP received transaction: " + transaction.getIdentifier());
                if (transaction.getIdentifier().equals(IAP_CONSUMEABLE)) {
                    // enable in-app purchase
                    if (!prefs.getBoolean("premium", false)) {
                        prefs.putInteger("lives", 99);
                    }
                    main.getPlatformHandler().trackScreenView("purchase");
                    prefs.putBoolean("premium", true);
                    prefs.flush();
                }
            }

            @Override
            public void handlePurchaseError(final Throwable e) {
                Gdx.app.log("PentaScore", "ERROR EN COMPRA");
            }

            @Override
            public void handlePurchaseCanceled() {
                Gdx.app.log("PentaScore", "COMPRA CANCELADA");
                prefs.putBoolean("premium", false);
                prefs.flush();
            }
        }, config);
    }

    /**
     * Shows the latest news item once. The item needs content in the current language, and a
     * stored news_<created> flag means it was already seen. Unread news is passed to
     * main.setNewsRead before the dialog appears, behind the lighter backdrop.
     */
    private void checkNews() {
        TuanisNews news = TuanisAdsManager.getNews();
        if (news != null && news.getContent(main.getResourceManager().getCurrentLanguage()) != null) {
            prefs = Gdx.app.getPreferences(PentaScore.class.getName());
            prefs.flush();
            boolean read = prefs.getBoolean("news_" + news.getCreated(), false);
            if (read) {
                Gdx.app.log("PentaScore", "News leidas: " + news.getCreated());
            } else {
                main.setNewsRead(news.getCreated());
                showingDialogs = true;
                stage.addActor(modalBackground);
                createNewsDialog(news).show(stage);
            }
        }
    }

    /**
     * Flattens every stored page into one list, saves it under currentProjectName (naming an
     * unnamed project first) and shows the saved dialog. It reads paginas, so notes reach the file
     * only after savePage has stored their page.
     */
    void saveProject() {
        //We can save projects
        Preferences prefs = Gdx.app.getPreferences(PentaScore.class.getName());
        int times_saved = prefs.getInteger("times-saved", 0);
        prefs.putInteger("times-saved", times_saved + 1);
        prefs.flush();

        Array<MusicalNote> all_notes = new Array<>();
        for (Page pagina : paginas) {
            for (MusicalNote nota : pagina.getNotas()) {
                all_notes.add(nota);
            }
        }

        // The generated name uses times-saved from before the increment above; for example, the
        // first unnamed save gets the localized untitled text followed by 0.
        if (currentProjectName == "" || currentProjectName.equals("")) {
            //Save
            currentProjectName = main.getResourceManager().getString("untitled") + times_saved;
        }
        Utils.saveProject(currentProjectName, all_notes);
        showingDialogs = true;
        stage.addActor(modalBackgroundDarker);
        // The saved dialog is rebuilt on each save because its text is the project name.
        createSavedDialog(currentProjectName);
        savedDialog.show(stage);
    }

    /**
     * Define actions to take when the buttons are pressed
     */
    private void setButtonsActions() {
        // Moves the selected note one semitone up by taking the next key in notesFrequencies, then
        // lays its symbol out again. The note gets a new Y on the selected note's staff, its
        // attached sprites are rebuilt and its rotation is undone, so the dot, accidental and
        // ledger lines match the new name. It then plays the note briefly.
        btnUp.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (touchedNote != null) {
                    int currentIndex = notesFrequencies.indexOfKey(touchedNote.getOriginalNote());
                    String newNote = "";
                    try {
                        // At F6# there is no next key, so getKeyAt throws and newNote stays empty;
                        // nothing changes.
                        newNote = notesFrequencies.getKeyAt(currentIndex + 1);
                    } catch (Exception ex) {

                    }
                    if (newNote != "") {
                        touchedNote.setNote(newNote);
                        touchedNote.setY(getNotePosition(newNote, pentagramaActualClicked));
                        // Old accidentals and ledger lines are dropped, and any flip from the
                        // previous name is undone, before adding what the new name needs.
                        touchedNote.clearPalitos();
                        touchedNote.unRotate();
                        // The duration only decides whether a dot is needed; at 60 bpm a 1.5 s
                        // note is 1.5 beats, maps to note_negra_punto and gets the dot.
                        String noteName = calcularNoteName(touchedNote.getDurationMS() / 1000f);
                        if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto")) {
                            Sprite punto = new Sprite(skin.getRegion("punto"));
                            punto.setPosition(touchedNote.getX() + 10, touchedNote.getY());
                            touchedNote.addPalitos(punto);
                        }
                        if (newNote.contains("#")) {
                            Sprite sostenido = new Sprite(skin.getRegion("sostenido"));
                            sostenido.setPosition(touchedNote.getX() - 20, touchedNote.getY() - 10);
                            touchedNote.addPalitos(sostenido);
                        }
                        if (newNote.endsWith("b")) {
                            Sprite bemol = new Sprite(skin.getRegion("bemol"));
                            bemol.setPosition(touchedNote.getX() - 20, touchedNote.getY() - 5);
                            touchedNote.addPalitos(bemol);
                        }
                        if (needPalito.contains(newNote, false)) {
                            addPalitosAndRotate(newNote, touchedNote, false, pentagramaActualClicked);
                        }
                        touchedNote.setOpaque();
                        playSingleNote(touchedNote);
                    }
                }
            }
        });

        // Mirrors the up button but takes the previous key; at G3 the index -1 throws and nothing
        // changes.
        btnDown.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (touchedNote != null) {
                    int currentIndex = notesFrequencies.indexOfKey(touchedNote.getOriginalNote());
                    String newNote = "";
                    try {
                        newNote = notesFrequencies.getKeyAt(currentIndex - 1);
                    } catch (Exception ex) {

                    }
                    if (newNote != "") {
                        touchedNote.setNote(newNote);
                        touchedNote.setY(getNotePosition(newNote, pentagramaActualClicked));
                        touchedNote.clearPalitos();
                        touchedNote.unRotate();
                        String noteName = calcularNoteName(touchedNote.getDurationMS() / 1000f);
                        if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto")) {
                            Sprite punto = new Sprite(skin.getRegion("punto"));
                            punto.setPosition(touchedNote.getX() + 10, touchedNote.getY());
                            touchedNote.addPalitos(punto);
                        }
                        if (newNote.contains("#")) {
                            Sprite sostenido = new Sprite(skin.getRegion("sostenido"));
                            sostenido.setPosition(touchedNote.getX() - 20, touchedNote.getY() - 10);
                            touchedNote.addPalitos(sostenido);
                        }
                        if (newNote.endsWith("b")) {
                            Sprite bemol = new Sprite(skin.getRegion("bemol"));
                            bemol.setPosition(touchedNote.getX() - 20, touchedNote.getY() - 5);
                            touchedNote.addPalitos(bemol);
                        }
                        if (needPalito.contains(newNote, false)) {
                            addPalitosAndRotate(newNote, touchedNote, false, pentagramaActualClicked);
                        }
                        touchedNote.setOpaque();
                        playSingleNote(touchedNote);
                    }
                }
            }
        });

        // Toggles mute on the selected note, then closes the edit bar; makeAllOpaque shows the new
        // state by drawing muted notes transparent.
        btnMute.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                muteNote(touchedNote);
                btnTrash.addAction(Actions.hide());
                btnMute.addAction(Actions.hide());
                btnBack.addAction(Actions.hide());
                btnUp.addAction(Actions.hide());
                btnDown.addAction(Actions.hide());
                stage.addActor(table);
                makeAllOpaque();
                touchedNote = null;
            }
        });

        // Deletes the selected note from its page and lays all pages out again, so later notes
        // shift back one slot.
        btnTrash.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                main.getPlatformHandler().trackScreenView("trash");
                removeNoteAdjustPages(touchedNote);
                btnTrash.addAction(Actions.hide());
                btnMute.addAction(Actions.hide());
                btnBack.addAction(Actions.hide());
                btnUp.addAction(Actions.hide());
                btnDown.addAction(Actions.hide());
                stage.addActor(table);
                makeAllOpaque();
                touchedNote = null;
            }
        });

        // Leaves editing without changing the note.
        btnBack.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                btnTrash.addAction(Actions.hide());
                btnMute.addAction(Actions.hide());
                btnBack.addAction(Actions.hide());
                btnUp.addAction(Actions.hide());
                btnDown.addAction(Actions.hide());
                stage.addActor(table);
                makeAllOpaque();
                touchedNote = null;
            }
        });

        // Tapping the metronome light opens the tempo selector over the darker backdrop.
        light.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                stage.addActor(modalBackgroundDarker);
                bpmSelector.show(stage);
            }
        });

        // This listener fires on any click inside the selector. The update runs only once the
        // selector reports it is no longer showing; then the tempo, the metronome period and the
        // label are refreshed.
        bpmSelector.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!((BpmSelector)bpmSelector).isShowing()) {
                    stage.getRoot().removeActor(modalBackgroundDarker);
                    bpmSelector.hide();
                    bpm = ((BpmSelector)bpmSelector).selectedBpm;
                    sleepTime = calculateSleepBpm();
                    msgLabel.setText((int)bpm + " bpm");
                    msgLabel.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(1f), Actions.fadeOut(2f), Actions.hide()));
                }
            }
        });

        // Opening the menu stops playback and recording first. A running recording therefore has
        // its page stored by stopRecording before any menu choice can clear the sheet or leave the
        // screen.
        btnOptions.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnOptions.isDisabled()) {
                    main.getPlatformHandler().trackScreenView("options");
                    ImageButtonStyle style = new ImageButtonStyle();
                    stopPlaying(style);
                    stopRecording(style);
                    showingDialogs = true;
                    stage.getRoot().removeActor(table);
                    stage.addActor(modalBackgroundDarker);
                    tableOptions.addAction(Actions.fadeIn(0.25f));
                    stage.addActor(tableOptions);
                }
            }
        });

        // Toggles playback. Starting disables record, options and save so the sheet cannot change
        // while it plays; stopping restores them through stopPlaying.
        btnPlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnPlay.isDisabled()) {
                    main.getPlatformHandler().trackScreenView("play");
                    ImageButtonStyle style = new ImageButtonStyle();
                    //Reproducir notas
                    if (!isPlaying) {
                        style.up = skin.getDrawable("btn_play_stop");
                        style.down = skin.getDrawable("btn_play_stop_pressed");
                        btnRecord.setDisabled(true);
                        btnOptions.setDisabled(true);
                        btnSave.setDisabled(true);
                        isPlaying = true;
                        playNotes();
                    } else {
                        stopPlaying(style);
                    }
                    // When stopping, stopPlaying(style) has already filled in this style and
                    // applied it.
                    btnPlay.setStyle(style);
                }
            }
        });

        btnSave.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnSave.isDisabled()) {
                    main.getPlatformHandler().trackScreenView("save");
                    // Check if PRO - if project name is empty
                    if (!prefs.getBoolean("premium", false) && (currentProjectName == "" || currentProjectName.equals(""))) {
                        showingDialogs = true;
                        stage.addActor(modalBackgroundDarker);
                        proDialog.show(stage);
                    } else {
                        saveProject();
                    }
                }
            }
        });

        // Toggles recording. Starting flashes the tempo and creates a fresh metronome timer. It
        // sets isRunning so startBip and handleDetectedPitch become active, and jumps to the last
        // page so new notes continue after the existing ones.
        btnRecord.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                ImageButtonStyle style = new ImageButtonStyle();
                main.getPlatformHandler().trackScreenView("record");
                //Iniciar grabacion
                if (!isRunning) {
                    msgLabel.setText((int)bpm + " bpm");
                    msgLabel.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(1f), Actions.fadeOut(2f), Actions.hide()));
                    style.up = skin.getDrawable("btn_record_stop");
                    style.down = skin.getDrawable("btn_record_stop_pressed");
                    btnPlay.setDisabled(true);
                    countCrono = new Timer();
                    isRunning = true;
                    gotoLastPage();
                } else {
                    stopRecording(style);
                }
                btnRecord.setStyle(style);
            }
        });
    }

    /**
     * OK opens the news link when there is one; both buttons clear showingDialogs and remove the
     * lighter modalBackground that checkNews added.
     */
    private Dialog createNewsDialog(final TuanisNews news) {
        Dialog newsDialog = new CustomDialog(main.getResourceManager().getString("news"), skin, "pro-dialog").text(news.getContent(main.getResourceManager().getCurrentLanguage()))
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (news.getUrl() != null)
                            Gdx.net.openURI(news.getUrl());
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackground);
                    }

                }).button(main.getResourceManager().getString("rateNoThanks"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackground);
                    }
                });
        ((CustomDialog)newsDialog).setProportions(0.80f, 0.45f);
        return newsDialog;
    }

    public void setShowingDialogsFalse() {
        showingDialogs = false;
    }

    /**
     * Shows an interstitial on every fifth play after the fifth (10, 15, 20 and so on) unless the
     * user is premium. The count is read after main.incrementTimesPlayed has run in show.
     */
    private void showIntersitial() {
        //Show interstitial each X times
        prefs = Gdx.app.getPreferences(PentaScore.class.getName());
        int times_played = prefs.getInteger("times-played", 0);
        prefs.flush();
        if (!prefs.getBoolean("premium", false) && times_played > 5 && times_played % 5 == 0) {
            IPlatformHandler handler = main.getPlatformHandler();
            handler.showOrLoadInterstital();
        }
    }

    /**
     * Renders a saved project to an audio file at the current tempo and passes the file to the
     * platform's share call when sharing is available.
     */
    public void shareProject(String projectName) {
        Array<MusicalNote> all_notes = loadNotes(projectName);
        String filename = main.getSoundGenerator().createAudio(all_notes, (int)bpm, projectName);
        IPlatformHandler handler = main.getPlatformHandler();
        if (handler.canShare()) {
            handler.share(filename, "");
        }
    }

    /**
     * Loads a saved project and lays it out from page 1; an empty name leaves the current sheet
     * alone.
     */
    public void restoreProject(String projectName) {
        showingDialogs = false;
        if (projectName != "" && !projectName.equals("")) {
            Array<MusicalNote> all_notes = loadNotes(projectName);
            currentPage = 1;
            reconstructPages(all_notes, false);
            currentProjectName = projectName;
        }
    }

    /**
     * Rebuilds notes from stored data. Each symbol is chosen from the stored duration at the
     * current tempo, so the same project can show different symbols at another bpm.
     */
    private Array<MusicalNote> loadNotes(String projectName) {
        Array<MusicalNote.POJONote> notes = Utils.loadProject(projectName);
        Array<MusicalNote> all_notes = new Array<>();
        for (MusicalNote.POJONote note : notes) {
            String noteName = calcularNoteName(note.duration);
            all_notes.add(new MusicalNote(skin.getRegion(noteName), note.frequency, note.duration, note.note, note.time, note.muted));
        }
        return all_notes;
    }

    /**
     * Stops playback from a button: it re-enables the controls, resets the play button art and
     * tells the sound generator to stop. It does nothing when not playing, so callers can use it
     * without checking first.
     */
    private void stopPlaying(ImageButtonStyle style) {
        if (isPlaying) {
            btnRecord.setDisabled(false);
            btnOptions.setDisabled(false);
            btnSave.setDisabled(false);
            style.up = skin.getDrawable("btn_play");
            style.down = skin.getDrawable("btn_play_pressed");
            style.disabled = skin.getDrawable("btn_play_disabled");
            isPlaying = false;
            main.getSoundGenerator().stopPlaying();
            btnPlay.setStyle(style);
        }
    }

    /**
     * Ends recording by stopping the metronome timer and storing the shown page with savePage,
     * which is how recorded notes reach paginas. It does nothing when not recording.
     */
    private void stopRecording(ImageButtonStyle style) {
        if (isRunning) {
            btnPlay.setDisabled(false);
            style.up = skin.getDrawable("btn_record");
            style.down = skin.getDrawable("btn_record_pressed");
            style.disabled = skin.getDrawable("btn_record_disabled");
            isRunning = false;
            countCrono.cancel();
            countCrono.purge();
            this.savePage();
            btnRecord.setStyle(style);
        }
    }

    /**
     * Play a single note from the scale
     * @param noteToPlay Note to play
     */
    private void playSingleNote(MusicalNote noteToPlay) {
        // Previews one note by rendering it alone with its duration cut to 0.1 s. The original
        // duration is put back afterwards because this is the same note object that sits on the
        // sheet.
        Array<MusicalNote> all_notes = new Array<>();
        float originalDuration = noteToPlay.getDuration();
        noteToPlay.setDuration(0.1f);
        all_notes.add(noteToPlay);
        String filename = main.getSoundGenerator().createAudio(all_notes, (int)this.bpm);
        try {
            this.main.getSoundGenerator().startPlaying(filename);
        } catch (SoundException e) {
            e.printStackTrace();
        }
        noteToPlay.setDuration(originalDuration);
    }

    /**
     * Plays the entire sheet, page by page
     * It is done in the following order:
     *      1. Create file with all not muted notes
     *      2. Start playing the file
     *      3. Start a timer that moves to the next page each time a page's duration has elapsed
     */
    private void playNotes() {
        // Playback starts from page 1. The page timer sleeps for each page's sounding time and
        // then turns the page, so the display follows the audio. For example, a page with a 500 ms
        // note, a 1000 ms note and a muted note turns after 1500 ms. The timer stops turning pages
        // once isPlaying is false.
        gotoFirstPage();
        Array<MusicalNote> all_notes = new Array<>();
        for (Page pagina : paginas) {
            for (MusicalNote nota : pagina.getNotas()) {
                if (!nota.isMuted()) {
                    all_notes.add(nota);
                }
            }
        }

        // Muted notes are left out of the audio, and getPageDuration skips them too, so page turns
        // stay in step with the sound.
        String filename = main.getSoundGenerator().createAudio(all_notes, (int) this.bpm);
        try {
            this.main.getSoundGenerator().startPlaying(filename);

            pageChangerTimer = new Timer();
            pageChangerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        for(Iterator<Page> pagina = paginas.iterator(); pagina.hasNext(); ) {
                            int duration = getPageDuration(pagina.next());
                            Utils.sleep(duration);
                            if (isPlaying) {
                                changePageUp();
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Gdx.app.log("PentaScore", "Error playing: " + e.getMessage());
                    }
                }
            }, 0);

        } catch (SoundException e) {
            e.printStackTrace();
        }
        // Created here so that the startCheckingStop calls render makes once isPlaying is true
        // have a timer to use.
        completeCrono = new Timer();
    }

    /**
     * Sums the durations of unmuted notes in milliseconds, matching what playNotes puts in the
     * audio file.
     */
    private int getPageDuration(Page pagina) {
        int duration = 0;
        for(Iterator<MusicalNote> nota = pagina.getNotas().iterator(); nota.hasNext();) {
            MusicalNote actual = nota.next();
            if (!actual.isMuted()) {
                duration += actual.getDurationMS();
            }
        }
        return duration;
    }

    /**
     * Called from the completeCrono task when the sound generator has finished. Besides resetting
     * the play button, it cancels both playback timers. Cancelling completeCrono from inside its
     * own task lets that task finish and then ends the timer. btnSave is re-enabled by render on
     * the next frame.
     */
    private void stopPlaying() {
        isPlaying = false;
        btnRecord.setDisabled(false);
        btnOptions.setDisabled(false);
        ImageButtonStyle style = new ImageButtonStyle();
        style.up = skin.getDrawable("btn_play");
        style.down = skin.getDrawable("btn_play_pressed");
        style.disabled = skin.getDrawable("btn_play_disabled");
        btnPlay.setStyle(style);
        completeCrono.cancel();
        completeCrono.purge();
        pageChangerTimer.cancel();
        pageChangerTimer.purge();
    }

    /**
     * Store the name of each note and the frequency
     */
    private void setNotesFrequencies() {

        // Entries must stay in this ascending order because the up and down buttons step through
        // them by index; each sharp or flat has its own entry, such as C4# between C4 and D4.
        notesFrequencies.put("G3", 196f);
        notesFrequencies.put("G3#", 207.7f);
        notesFrequencies.put("A3", 220f);
        notesFrequencies.put("B3b", 233.1f);
        notesFrequencies.put("B3", 246.9f);

        notesFrequencies.put("C4", 261.6f);
        notesFrequencies.put("C4#", 277.2f);
        notesFrequencies.put("D4", 293.7f);
        notesFrequencies.put("E4b", 311.1f);
        notesFrequencies.put("E4", 329.6f);
        notesFrequencies.put("F4", 349.2f);
        notesFrequencies.put("F4#", 370f);
        notesFrequencies.put("G4", 392f);
        notesFrequencies.put("G4#", 415.3f);
        notesFrequencies.put("A4", 440f);
        notesFrequencies.put("B4b", 466.2f);
        notesFrequencies.put("B4", 493.9f);

        notesFrequencies.put("C5", 523.3f);
        notesFrequencies.put("C5#", 554.4f);
        notesFrequencies.put("D5", 587.3f);
        notesFrequencies.put("E5b", 622.3f);
        notesFrequencies.put("E5", 659.3f);
        notesFrequencies.put("F5", 698.5f);
        notesFrequencies.put("F5#", 740f);
        notesFrequencies.put("G5", 784f);
        notesFrequencies.put("G5#", 830.6f);
        notesFrequencies.put("A5", 880f);
        notesFrequencies.put("B5b", 932.3f);
        notesFrequencies.put("B5", 987.8f);

        notesFrequencies.put("C6", 1047f);
        notesFrequencies.put("C6#", 1109f);
        notesFrequencies.put("D6", 1175f);
        notesFrequencies.put("E6b", 1245f);
        notesFrequencies.put("E6", 1319f);
        notesFrequencies.put("F6", 1397f);
        notesFrequencies.put("F6#", 1480f);

    }

    /**
     * Define the pentagramas lines positions on a map
     */
    private void setNotesPositions() {
        //1er pentagrama
        notesPositions0.put("G3", 380f);
        // Sharps share the Y of the natural below them and flats that of the natural above, for
        // example C4# and C4 at 410 and E4b and E4 at 430; only the accidental sprite tells them
        // apart.
        notesPositions0.put("G3#", 380f);
        notesPositions0.put("A3", 390f);
        notesPositions0.put("B3b", 400f);
        notesPositions0.put("B3", 400f);

        notesPositions0.put("C4", 410f);
        notesPositions0.put("C4#", 410f);
        notesPositions0.put("D4", 420f);
        notesPositions0.put("E4b", 430f);
        notesPositions0.put("E4", 430f);
        notesPositions0.put("F4", 443f);
        notesPositions0.put("F4#", 443f);
        notesPositions0.put("G4", 455f);
        notesPositions0.put("G4#", 455f);
        notesPositions0.put("A4", 469f);
        notesPositions0.put("B4b", 482f);
        notesPositions0.put("B4", 482f);

        notesPositions0.put("C5", 497f);
        notesPositions0.put("C5#", 497f);
        notesPositions0.put("D5", 512f);
        notesPositions0.put("E5b", 527f);
        notesPositions0.put("E5", 527f);
        notesPositions0.put("F5", 540f);
        notesPositions0.put("F5#", 540f);
        notesPositions0.put("G5", 550f);
        notesPositions0.put("G5#", 550f);
        notesPositions0.put("A5", 560f);
        notesPositions0.put("B5b", 570f);
        notesPositions0.put("B5", 570f);

        notesPositions0.put("C6", 580f);
        notesPositions0.put("C6#", 580f);
        notesPositions0.put("D6", 590f);
        notesPositions0.put("E6b", 600f);
        notesPositions0.put("E6", 600f);
        notesPositions0.put("F6", 610f);
        notesPositions0.put("F6#", 610f);

        //2do pentagrama
        notesPositions1.put("G3", 105f);
        notesPositions1.put("G3#", 105f);
        notesPositions1.put("A3", 115f);
        notesPositions1.put("B3b", 125f);
        notesPositions1.put("B3", 125f);

        notesPositions1.put("C4", 135f);
        notesPositions1.put("C4#", 135f);
        notesPositions1.put("D4", 145f);
        notesPositions1.put("E4b", 158f);
        notesPositions1.put("E4", 158f);
        notesPositions1.put("F4", 172f);
        notesPositions1.put("F4#", 172f);
        notesPositions1.put("G4", 185f);
        notesPositions1.put("G4#", 185f);
        notesPositions1.put("A4", 199f);
        notesPositions1.put("B4b", 212f);
        notesPositions1.put("B4", 212f);

        notesPositions1.put("C5", 226f);
        notesPositions1.put("C5#", 226f);
        notesPositions1.put("D5", 239f);
        notesPositions1.put("E5b", 252f);
        notesPositions1.put("E5", 252f);
        notesPositions1.put("F5", 266f);
        notesPositions1.put("F5#", 266f);
        notesPositions1.put("G5", 278f);
        notesPositions1.put("G5#", 278f);
        notesPositions1.put("A5", 288f);
        notesPositions1.put("B5b", 298f);
        notesPositions1.put("B5", 298f);

        notesPositions1.put("C6", 308f);
        notesPositions1.put("C6#", 308f);
        notesPositions1.put("D6", 318f);
        notesPositions1.put("E6b", 328f);
        notesPositions1.put("E6", 328f);
        notesPositions1.put("F6", 338f);
        notesPositions1.put("F6#", 338f);

        // Order matters: index 0 must be the upper staff and index 1 the lower one.
        notesPositions.add(notesPositions0);
        notesPositions.add(notesPositions1);
    }

    /**
     * Get the position of the specified note on a specific pentagrama
     * @param note Note to search for, example G4, C5#
     * @param pentagrama Number of the pentagrama (0 or 1)
     * @return Y position on the screen for the specific note, -1 if not found
     */
    private float getNotePosition(String note, int pentagrama) {
        // A staff number other than 0 or 1 throws from Array.get instead of returning -1; -1 only
        // means the note name is missing from that staff.
        Float pos = notesPositions.get(pentagrama).get(note);
        return pos == null ? -1 : pos.floatValue();
    }

    /**
     * Get the position of the specified note on the current pentagrama
     * @param note Note to search for
     * @return Y position on the screen for the specific note, -1 if not found
     */
    private float getNotePosition(String note) {
        // Uses pentagramaActual, so it places notes on the staff that addNote or reconstructPages
        // is currently filling.
        Float pos = notesPositions.get(pentagramaActual).get(note);
        return pos == null ? -1 : pos.floatValue();
    }

    /**
     * Converts a duration in seconds to a symbol region name by counting beats. Up to 0.75 beats
     * gives note_corchea, up to 1.25 note_negra, up to 1.65 note_negra_punto, up to 2.35
     * note_blanca, up to 3.25 note_blanca_punto, and anything longer note_redonda. At 60 bpm 0.5 s
     * gives note_corchea; at 120 bpm 1.5 s is 3 beats and gives note_blanca_punto.
     */
    private String calcularNoteName(float duration) {
        float tiempos = duration / (60f / bpm);
        return tiempos <= 0.75 ? "note_corchea"
                : ( (tiempos > 0.75 && tiempos <= 1.25) ? "note_negra"
                : ( (tiempos > 1.25 && tiempos <= 1.65) ? "note_negra_punto"
                : ( (tiempos > 1.65 && tiempos <= 2.35) ? "note_blanca"
                : ( (tiempos > 2.35 && tiempos <= 3.25) ? "note_blanca_punto"
                : (tiempos > 3.25) ? "note_redonda" : null))));
    }

    /**
     * Add note to the canvas
     * @param note Name of the note (A3, B4b, C5#, ect)
     * @param frequency Frequency of the note
     * @param duration Duration of the note (in seconds)
     * @param time Time when then note was detected
     */
    private synchronized void addNote(String note, float frequency, float duration, float time) {
        //Si la nota es demasiado corta la ignoramos
        if (duration < 0.1) {
            // Fragments shorter than 0.1 s are dropped before any layout state changes.
            return;
        }
        // Staff and page rollover happen before the new note is placed. After 12 notes on the
        // upper staff the next note goes to the lower one; after 14 there, the shown page is
        // stored, a new page starts and the display is cleared. The third case starts a new page
        // when nothing is counted on the staff but the stored current page already holds 26 notes,
        // as reconstructPages leaves things when the notes fill whole pages exactly.
        if (notesAdded >= 12 && pentagramaActual == 0) {
            notesAdded = 0;
            pentagramaActual = 1;
        } else if (notesAdded >= 14) {
            // savePage must run before notas.clear, or the finished page would be lost.
            this.savePage();
            notesAdded = 0;
            pentagramaActual = 0;
            pagesCount++;
            currentPage++;
            notas.clear();
        } else if (notesAdded == 0 && paginas.size > 0 && paginas.get(currentPage - 1).getNotas().size == MAX_PAGE_SIZE) {
            //Nueva pagina
            notesAdded = 0;
            pentagramaActual = 0;
            pagesCount++;
            currentPage++;
            notas.clear();
        }
        String noteName = calcularNoteName(duration);
        MusicalNote nota = new MusicalNote(skin.getRegion(noteName), frequency, duration,
                note, time, false);
        float yPos = getNotePosition(note);
        if (yPos != -1) { //Si Y = -1, quiere decir que no la encontro!
            // X slots start at 132 on the upper staff and 72 on the lower one, plus 75 per earlier
            // note: the 4th upper note sits at 132 + 3*75 = 357 and the 14th lower note at 72 +
            // 13*75 = 1047. Symbols with a dot and notes with an accidental move 15 further right.
            float xPos = 132 - ((pentagramaActual > 0) ? 60 : 0) + (notesAdded * 75);
            if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto") || note.contains("#") || note.endsWith("b")) {
                xPos = xPos + 15;
            }
            // A note that has no Y on this staff is dropped entirely, with no change to the count
            // or layout.
            nota.setPosition(xPos, yPos);

            if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto")) {
                Sprite punto = new Sprite(skin.getRegion("punto"));
                punto.setPosition(10 + xPos, yPos);
                nota.addPalitos(punto);
            }
            if (note.contains("#")) {
                Sprite sostenido = new Sprite(skin.getRegion("sostenido"));
                sostenido.setPosition(xPos - 20, yPos - 10);
                nota.addPalitos(sostenido);
            }
            if (note.endsWith("b")) {
                Sprite bemol = new Sprite(skin.getRegion("bemol"));
                bemol.setPosition(xPos - 20, yPos - 5);
                nota.addPalitos(bemol);
            }



            //If this note has the same name as the last one in another octave and follows it
            //within a second, it is an armonico: only the longer one is kept
            boolean armonico = false;
            if (notas.size > 0) {
                MusicalNote previousNote = notas.get(notas.size - 1);
                // Both stored times mark where a note ended, so subtracting this note's duration
                // gives the gap between the previous note's end and this note's start. For
                // example, a previous note at 2.0 s and this one ending at 3.2 s after 0.8 s give
                // 3200 - 2000 - 800 = 400 ms, which is under one second.
                float diff = 1000 * (nota.getTime() - previousNote.getTime()) - nota.getDurationMS();
                if (diff < 1000 && nota.getNote().equals(previousNote.getNote())
                        && nota.getOctave() != previousNote.getOctave()) {
                    armonico = true;
                    if (nota.getDurationMS() > previousNote.getDurationMS()) {
                        // The longer note replaces the previous one in place and is moved to its
                        // X; notesAdded is not incremented, so the slot is reused.
                        notas.set(notas.size - 1, nota);
                        if (needPalito.contains(note, false)) {
                            addPalitosAndRotate(note, nota, false, pentagramaActual);
                        }
                        nota.setXWithPalitos(previousNote.getX());
                    } else {
                        Gdx.app.log("PentaScore", "Nueva nota es armonico, ignorando. Times: " + previousNote.getTime() + " - " + nota.getTime() + " diff: " + diff);
                    }
                }
            }

            // Ledger lines are added only after positioning because addPalitosAndRotate reads the
            // note's X.
            if (!armonico) {
                notas.add(nota);
                notesAdded++;
                if (needPalito.contains(note, false)) {
                    addPalitosAndRotate(note, nota, false, pentagramaActual);
                }
            }
        }
    }

    /**
     * Adds ledger lines for notes outside the staff and flips the notes above it. G3 to A3 get two
     * lines, B3 to C4# one, A5 and B5 one, C6 and D6 two, E6 and F6 three, and G5 gets only the
     * flip. Lines sit at fixed offsets from G3 (below the staff) or A5 (above it) on the given
     * staff; for example, G3 on the upper staff at 380 gets lines at 394 and 414.
     */
    private void addPalitosAndRotate(String note, MusicalNote nota, boolean counterRotate, int pentagramaNum) {
        float x = nota.getX() - 10f;
        // Beats are computed from milliseconds, the same measure calcularNoteName uses, so flips
        // skip exactly the notes drawn as note_redonda (over 3.25 beats).
        float tiempos = nota.getDurationMS() / (60f*1000 / bpm);
        boolean rotar = false;
        if (note.startsWith("G3") || note.equals("A3")) {
            Sprite palito1 = new Sprite(skin.getRegion("palito"));
            Sprite palito2 = new Sprite(skin.getRegion("palito"));
            palito1.setPosition(x, getNotePosition("G3", pentagramaNum) + 14f);
            palito2.setPosition(x, getNotePosition("G3", pentagramaNum) + 34f);
            nota.addPalitos(palito1);
            nota.addPalitos(palito2);
        } else if (note.startsWith("B3") || note.startsWith("C4")) {
            Sprite palito1 = new Sprite(skin.getRegion("palito"));
            palito1.setPosition(x, getNotePosition("G3", pentagramaNum) + 34f);
            nota.addPalitos(palito1);

        } else if (note.startsWith("A5") || note.startsWith("B5")) {
            Sprite palito1 = new Sprite(skin.getRegion("palito"));
            palito1.setPosition(x, getNotePosition("A5", pentagramaNum) + 5f);
            nota.addPalitos(palito1);
            rotar = true;
        } else if (note.startsWith("G5")) {
            rotar = true;
        } else if (note.startsWith("C6") || note.startsWith("D6")) {
            Sprite palito1 = new Sprite(skin.getRegion("palito"));
            Sprite palito2 = new Sprite(skin.getRegion("palito"));
            palito1.setPosition(x, getNotePosition("A5", pentagramaNum) + 5f);
            palito2.setPosition(x, getNotePosition("A5", pentagramaNum) + 25f);
            nota.addPalitos(palito1);
            nota.addPalitos(palito2);
            rotar = true;
        } else if (note.startsWith("E6") || note.startsWith("F6")) {
            Sprite palito1 = new Sprite(skin.getRegion("palito"));
            Sprite palito2 = new Sprite(skin.getRegion("palito"));
            Sprite palito3 = new Sprite(skin.getRegion("palito"));
            palito1.setPosition(x, getNotePosition("A5", pentagramaNum) + 5f);
            palito2.setPosition(x, getNotePosition("A5", pentagramaNum) + 25f);
            palito3.setPosition(x, getNotePosition("A5", pentagramaNum) + 45f);
            nota.addPalitos(palito1);
            nota.addPalitos(palito2);
            nota.addPalitos(palito3);
            rotar = true;
        }

        //Las redondas no se rotan
        if (rotar && tiempos <= 3.25) {
            if (counterRotate) {
                nota.rotate(-180f);
            }
            nota.rotate(180f);
            nota.setY(nota.getY() - 60);
        }
    }

    /**
     * Feeds a fixed scale through addNote, the same path that detected notes take: 18 notes, 12 on
     * the upper staff and 6 on the lower. The X key uses it.
     */
    private void addTestNotes() {
        addNote("G3#", 440, 2.5f, 0);
        addNote("C4#", 440, 0.5f, 0);
        addNote("D4", 440, 0.5f, 0);
        addNote("F4", 440, 0.5f, 0);
        addNote("G4", 440, 0.5f, 0);
        addNote("A4", 440, 0.5f, 0);
        addNote("B4b", 440, 1.5f, 0);
        addNote("C5", 440, 0.5f, 0);
        addNote("D5", 440, 0.5f, 0);
        addNote("E5", 440, 0.5f, 0);
        addNote("F5", 440, 0.5f, 0);
        addNote("G5", 440, 0.5f, 0);
        addNote("A5", 440, 0.5f, 0);
        addNote("B5", 440, 0.5f, 0);
        addNote("C6#", 440, 2.5f, 0);
        addNote("D6", 440, 0.5f, 0);
        addNote("E6", 440, 0.5f, 0);
        addNote("F6", 440, 0.5f, 0);
    }

    /**
     * Get the duration of a quarter of a beat in seconds
     * @return Duration in seconds
     */
    private float getMinDuration() {
        //Devolver 1/4 del tiempo
        return (60f / this.bpm) / 4f;
    }

    /**
     * Get the duration of a time representing silence in seconds
     * @return Duration in seconds
     */
    private float getMinSilenceDuration() {
        // A silence longer than this fixed 50 ms ends the current note in handleDetectedPitch,
        // whatever the tempo.
        return 0.05f;
    }

    /**
     * Stop composer and move to MainMenu
     */
    @Override
    public void transitionToMain() {
        // Stops recording and the analysis loop before leaving: clearing isAlive ends
        // YinAnalystThread's loop. The interrupt and timer calls are wrapped because the thread or
        // the timer may not exist; countCrono is null if nothing was ever recorded.
        this.isRunning = false;
        this.isAlive = false;

        try {
            hilo.interrupt();
        } catch (Exception ex) {
        }
        Gdx.app.log("Composer", "Stoping YIN");
        try {
            countCrono.purge();
            countCrono.cancel();
        } catch (Exception ex) {
        }
        Yin.stop();
        super.transitionToMain();
    }

    /**
     * While the sheet is playing, schedules on each frame a check that
     * stops playback once the sound generator has finished.
     */
    private void startCheckingStop() {
        if (this.isPlaying) {
            completeCrono.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Each task checks once and then sleeps 500 ms, so the queue of per-frame
                        // tasks polls about every half second while playing.
                        if (!main.getSoundGenerator().isPlaying()) {
                            stopPlaying();
                        }
                    } catch (IllegalStateException ex) {
                        //Solo se verifica si esta tocando o no
                        Gdx.app.log("PentaScore", "Illegal state exception");
                    }
                    Utils.sleep(500);
                }
            }, 0);
        }
    }

    /**
     * Each time the light is on or off based on the BPM
     */
    private void startBip() {
        // The task turns the light green for half a period and grey for the other half, 500 ms
        // each at 60 bpm. render schedules one task per frame and the timer runs them in turn, so
        // the flashing continues until stopRecording cancels the timer.
        if (this.isRunning) {
            countCrono.schedule(new TimerTask() {
                @Override
                public void run() {
                    light.setDrawable(skin, "circle_green");
                    Utils.sleep(sleepTime/2);
                    light.setDrawable(skin, "circle_grey");
                    Utils.sleep(sleepTime/2);
                }
            }, 0);
        }
    }

    /**
     * Calculate the sleep time between each flash of light on the screen
     * @return Calculated sleep time
     */
    long calculateSleepBpm() {
        // Milliseconds per beat: 60 bpm gives 1000 and 120 bpm gives 500.
        float rate = 60f / bpm;
        return (long)(1000f * rate);
    }

    /**
     * Shows page 1 by copying its notes into notas; does nothing when no page has been stored.
     */
    private void gotoFirstPage() {
        if (paginas.size != 0) {
            Page actual = paginas.get(0);
            currentPage = 1;
            notas.clear();
            for(MusicalNote note : actual.getNotas()) {
                notas.add(note);
            }
        }
    }

    /**
     * Dims every note on every page and leaves only the selected one solid, to show which note the
     * edit buttons act on.
     */
    private void makeAllTransparent(MusicalNote except) {
        for(Page pagina : paginas) {
            for(MusicalNote nota : pagina.getNotas()) {
                nota.setTransparent();
            }
        }
        except.setOpaque();
    }

    /**
     * Restores the normal look after editing: sounding notes are drawn solid and muted ones
     * transparent.
     */
    private void makeAllOpaque() {
        for(Page pagina : paginas) {
            for(MusicalNote nota : pagina.getNotas()) {
                if (!nota.isMuted()) {
                    nota.setOpaque();
                } else {
                    nota.setTransparent();
                }
            }
        }
    }

    /**
     * Shows the last stored page; with nothing stored, recording starts on the current empty page.
     */
    private void gotoLastPage() {
        if (paginas.size != 0) {
            Page actual = paginas.get(paginas.size - 1);
            currentPage = paginas.size;
            notas.clear();
            for (MusicalNote note : actual.getNotas()) {
                notas.add(note);
            }
        }
    }

    /**
     * Advances one page when a later page exists. It is synchronized because the playback timer
     * thread calls it while render iterates notas; a missing stored page is skipped without
     * changing notas.
     */
    private synchronized void changePageUp() {
        if (currentPage < pagesCount) {
            currentPage++;
            try {
                Page actual = paginas.get(currentPage - 1);
                notas.clear();
                for (MusicalNote note : actual.getNotas()) {
                    notas.add(note);
                }
            } catch (IndexOutOfBoundsException ex) {

            }
        }
    }

    /**
     * Goes back one page and shows it; on page 1 it does nothing.
     */
    private void changePageDown() {
        if (currentPage > 1) {
            currentPage--;
            Page actual = paginas.get(currentPage - 1);
            notas.clear();
            for (MusicalNote note : actual.getNotas()) {
                notas.add(note);
            }
        }
    }

    /**
     * Records where the press landed and, when idle, takes the first note under it as a selection
     * candidate; touchUp decides whether it becomes the selection.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!showingDialogs) {
            downTouchPos = new Vector3();
            downTouchPos.set(screenX, screenY, 0);
            // Converts screen to world coordinates so hit tests use the same units as the note
            // positions.
            camera.unproject(downTouchPos);
            if (!dragging && !isPlaying && !isRunning) {
                for (MusicalNote nota : notas) {
                    if (nota.getBoundingRectangle().contains(downTouchPos.x, downTouchPos.y)) {
                        touchedNote = nota;
                        touchDownTime = Calendar.getInstance();
                        touchNoteOriginalPosition = new Vector2(nota.getX(), nota.getY());
                        break;
                    }
                }
            }
            dragging = false;
        }
        return false;
    }

    /**
     * Releasing inside the candidate note at least 100 ms after pressing selects it. Its staff is
     * found from Y, the other notes dim, the mute button shows mute or unmute to match, and the
     * edit buttons replace the main bar. Otherwise, a drag of 150 world units or more with no note
     * selected turns the page.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!showingDialogs) {
            Vector3 upTouchPos = new Vector3();
            upTouchPos.set(screenX, screenY, 0);
            camera.unproject(upTouchPos);

            stage.getRoot().removeActor(modalBackground);
            addedModalBack = false;
            if (!isPlaying && touchedNote != null && touchedNote.getBoundingRectangle().contains(upTouchPos.x, upTouchPos.y)) {
                touchUpTime = Calendar.getInstance();
                if ((touchUpTime.getTimeInMillis() - touchDownTime.getTimeInMillis()) >= 100) {
                    // 380 to 610 is the span of the upper staff's positions, flipped notes
                    // included (A5 at 560 flips to 500); anything else belongs to the lower staff.
                    if (touchedNote.getY() >= 380 && touchedNote.getY() <= 610) {
                        pentagramaActualClicked = 0;
                    } else {
                        pentagramaActualClicked = 1;
                    }
                    makeAllTransparent(touchedNote);
                    ImageButtonStyle ibs = new ImageButtonStyle();
                    if (touchedNote.isMuted()) {
                        ibs.imageUp = main.getResourceManager().getGuiSkin().getDrawable("unmute");
                        ibs.imageDown = main.getResourceManager().getGuiSkin().getDrawable("unmute_pressed");
                        ibs.imageOver = main.getResourceManager().getGuiSkin().getDrawable("unmute_pressed");
                    } else {
                        ibs.imageUp = main.getResourceManager().getGuiSkin().getDrawable("mute");
                        ibs.imageDown = main.getResourceManager().getGuiSkin().getDrawable("mute_pressed");
                        ibs.imageOver = main.getResourceManager().getGuiSkin().getDrawable("mute_pressed");
                    }
                    this.btnMute.setStyle(ibs);
                    stage.getRoot().removeActor(table);
                    btnUp.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(.5f)));
                    btnDown.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(.5f)));
                    btnTrash.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(.5f)));
                    btnMute.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(.5f)));
                    btnBack.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(.5f)));
                }
            }

            //Change page
            if (dragging && downTouchPos != null && !isRunning && !isPlaying && touchedNote == null) {
                float x1 = downTouchPos.x;
                float x2 = upTouchPos.x;

                float diff = x2 - x1;
                // Short drags are ignored. A drag from x 800 to x 500 gives -300, which is enough
                // and shows the next page; dragging right shows the previous one.
                if (Math.abs(diff) < 150) {
                    dragging = false;
                    downTouchPos = null;
                    return false;
                }
                if (diff > 0)
                    changePageDown();
                else {
                    changePageUp();
                }
            }
            dragging = false;
            downTouchPos = null;
        }
        return false;
    }

    /**
     * Marks the gesture as a drag and, when idle with no note selected, puts up the lighter
     * backdrop once for the rest of the gesture.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!showingDialogs) {
            if (!addedModalBack && !isRunning && !isPlaying) {
                if (touchedNote == null) {
                    stage.addActor(modalBackground);
                }
                addedModalBack = true;
            }
            dragging = true;
        }
        return false;
    }

    /**
     * Stores a copy of notas as the current page, replacing that page if it exists and appending
     * otherwise. Array.get is called only to find out whether index currentPage - 1 exists. The
     * copy keeps the stored page intact when notas is cleared later.
     */
    private void savePage() {
        Page pag = new Page(notas);
        try {
            paginas.get(currentPage - 1);
            paginas.set(currentPage - 1, pag);
        } catch (IndexOutOfBoundsException ex) {
            paginas.add(pag);
        }
    }

    /**
     * Toggles the mute state; the mute button uses it both to mute and to unmute.
     */
    private void muteNote(MusicalNote noteToMute) {
        if (noteToMute.isMuted()) {
            noteToMute.unmute();
        } else {
            noteToMute.mute();
        }
    }

    /**
     * Removes the note from the display and from every page, then lays out the remaining notes
     * again in order so later notes close the gap and pages refill.
     */
    private void removeNoteAdjustPages(MusicalNote noteToRemove) {
        notas.removeValue(noteToRemove, true);
        Array<MusicalNote> all_notes = new Array<>();
        for (Page pagina : paginas) {
            pagina.removeNote(noteToRemove);
            for(MusicalNote nota : pagina.getNotas()) {
                all_notes.add(nota);
            }
        }
        reconstructPages(all_notes, true);
    }

    /**
     * Lays the given notes out again from scratch with the same rules as addNote: 12 on the upper
     * staff, 14 on the lower, X slots and attached sprites recomputed, and full pages appended. It
     * then decides whether to keep the last partial page, loads page currentPage into notas and
     * drops that page if it is empty.
     */
    private void reconstructPages(Array<MusicalNote> all_notes, boolean counterRotate) {
        paginas.clear();
        notesAdded = 0;
        int pagesCreated = 0;
        Page pagina = new Page();
        pentagramaActual = 0;
        for(Iterator<MusicalNote> nota = all_notes.iterator(); nota.hasNext();) {
            MusicalNote nextNote = nota.next();
            String noteName = calcularNoteName(nextNote.getDurationMS() / 1000f);
            // Positions come from the note's getOriginalNote name.
            float yPos = getNotePosition(nextNote.getOriginalNote());
            float xPos = 132 - ((pentagramaActual > 0) ? 60 : 0) + (notesAdded * 75);
            if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto") || nextNote.getOriginalNote().contains("#") || nextNote.getOriginalNote().endsWith("b")) {
                xPos = xPos + 15;
            }
            nextNote.setPosition(xPos, yPos);
            nextNote.clearPalitos();
            if (noteName.equals("note_blanca_punto") || noteName.equals("note_negra_punto")) {
                Sprite punto = new Sprite(skin.getRegion("punto"));
                punto.setPosition(10 + xPos, yPos);
                nextNote.addPalitos(punto);
            }
            if (nextNote.getOriginalNote().contains("#")) {
                Sprite sostenido = new Sprite(skin.getRegion("sostenido"));
                sostenido.setPosition(xPos - 20, yPos - 10);
                nextNote.addPalitos(sostenido);
            }
            if (nextNote.getOriginalNote().endsWith("b")) {
                Sprite bemol = new Sprite(skin.getRegion("bemol"));
                bemol.setPosition(xPos - 20, yPos - 5);
                nextNote.addPalitos(bemol);
            }
            if (needPalito.contains(nextNote.getOriginalNote(), false)) {
                addPalitosAndRotate(nextNote.getOriginalNote(), nextNote, counterRotate, pentagramaActual);
            }
            pagina.addNote(nextNote);


            notesAdded++;
            //12 notas en el primer pentagrama y 14 en el segundo
            if (notesAdded >= 12 && pentagramaActual == 0) {
                notesAdded = 0;
                pentagramaActual = 1;
            } else if (notesAdded >= 14) {
                paginas.add(pagina);
                pagina = new Page();
                pagesCreated++;
                notesAdded = 0;
                pentagramaActual = 0;
            }
        }
        // The last partial page is kept when it has notes, or when currentPage would otherwise
        // point past the pages; an empty page added for that reason is removed just below.
        if (pagesCreated == 0 && notesAdded > 0) {
            paginas.add(pagina);
        } else if (paginas.size < currentPage) {
            paginas.add(pagina);
        } else if (notesAdded > 0) {
            paginas.add(pagina);
        }
        
        notas.clear();
        boolean added = false;
        for (MusicalNote note : paginas.get(currentPage - 1).getNotas()) {
            notas.add(note);
            added = true;
        }
        // Example: 27 notes on two pages with page 2 shown. Deleting the only note on page 2
        // leaves 26 notes, which make one full page plus an empty second page; that empty page is
        // removed here and the view steps back to page 1.
        if (!added && currentPage > 0) {
            paginas.removeIndex(currentPage - 1);
            pagesCount--;
            changePageDown();
        }
        // pagesCount is reset from the actual page list, overriding the decrement above.
        pagesCount = paginas.size;
    }

    /**
     * Builds the rate, upgrade, clear and new-project dialogs once per show. Every button clears
     * showingDialogs and removes the modalBackgroundDarker that the code opening the dialog added.
     */
    private void buildDialogs() {
        rateDialog = new CustomDialog(main.getResourceManager().getString("rateTitle"), skin, "rate-dialog").text(
                main.getResourceManager().getString("rateText"))
                .button(main.getResourceManager().getString("rateNow"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // rated and saidNoRate both stop the periodic rate prompt in show; later
                        // only closes it.
                        prefs.putBoolean("rated", true);
                        prefs.flush();
                        Gdx.net.openURI("https://play.google.com/store/apps/details?id=com.melvodor.pentascore");
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                }).button(main.getResourceManager().getString("later"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                }).button(main.getResourceManager().getString("rateNoThanks"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        prefs.putBoolean("saidNoRate", true);
                        prefs.flush();
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }
                });
        ((CustomDialog)rateDialog).setProportions(0.80f, 0.35f);

        proDialog = new CustomDialog(main.getResourceManager().getString("getProTitle"), skin, "pro-dialog").text(
                main.getResourceManager().getString("buypro"))
                .button("Premium", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                        // Starts the purchase; the observer installed in setPurchaseSystem records
                        // the result.
                        PurchaseSystem.purchase(IAP_CONSUMEABLE);
                    }

                }).button(main.getResourceManager().getString("ver"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                        main.getPlatformHandler().trackScreenView("clicked_rewarded_ad");
                        // Asks the platform for a rewarded ad; this button does not save, reward()
                        // does.
                        main.getPlatformHandler().showOrLoadRewarded();
                    }

                }).button("Cancel", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                });
        ((CustomDialog)proDialog).setProportions(0.80f, 0.40f);

        //Clearing notes
        clearDialog = new CustomDialog(main.getResourceManager().getString("clearNotesTitle"), skin, "pro-dialog").text(
                main.getResourceManager().getString("clearNotes"))
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                                //Clear
                                Composer.this.clearNotes();

                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                }).button("Cancel", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                });
        ((CustomDialog)clearDialog).setProportions(0.60f, 0.30f);

        //New project
        newDialog = new CustomDialog(main.getResourceManager().getString("newProjectTitle"), skin, "pro-dialog").text(
                main.getResourceManager().getString("newProject"))
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                                //Clear
                        Composer.this.clearNotes();

                        //Clear current project name
                        Composer.this.currentProjectName = "";

                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                }).button("Cancel", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                });
        ((CustomDialog)newDialog).setProportions(0.60f, 0.30f);
    }

    /**
     * The project name is the dialog text, so saveProject builds a fresh dialog for each save.
     */
    private void createSavedDialog(String projectName) {
        savedDialog = new CustomDialog(main.getResourceManager().getString("savedAs"), skin, "pro-dialog").text(
                projectName)
                .button("OK", new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        showingDialogs = false;
                        stage.getRoot().removeActor(modalBackgroundDarker);
                    }

                });
        ((CustomDialog)savedDialog).setProportions(0.60f, 0.30f);
    }

    /**
     * Keeps the shown project's name in step when that project is renamed, so later saves go under
     * the new name.
     */
    public void notifyProjectRename(String oldName, String newName) {
        if (currentProjectName.equals(oldName) || currentProjectName == oldName) {
            currentProjectName = newName;
        }
    }

    /**
     * Empties the sheet and resets paging and staff state, using a new Array for the pages. It
     * leaves currentProjectName alone, so clearing keeps the project name, while the new-project
     * dialog resets it.
     */
    public void clearNotes() {
        notas.clear();
        paginas = new Array<>();
        pentagramaActual = 0;
        currentPage = 1;
        pagesCount = 1;
        notesAdded = 0;
    }

    /**
     * Si se presiona la tecla X, agrega la escala musical para propositos de pruebas.
     * La tecla F1 deselecciona la nota tocada.
     * @param keycode Codigo de la tecla
     * @return false
     */
    @Override
    public boolean keyDown(int keycode) {
        // savePage stores the test notes on the shown page, as stopRecording would.
        if (keycode == Input.Keys.X) {
            addTestNotes();
            savePage();
        }
        if (keycode == Input.Keys.F1) {
            this.touchedNote = null;
        }

        return false;
    }

    /**
     * Hilo encargado de analisar el audio. Esta clase hereda de Thread
     */
    private class YinAnalystThread extends Thread implements DetectedPitchHandler {
        private Queue<Float> mFftDegreesHolder = new LinkedList<>();

        /**
         * Calls Yin.processStream with this object as the pitch handler, again after each return
         * or SoundException, until transitionToMain clears isAlive.
         */
        public void run() {
            while (isAlive) {
                try {
                    Yin.processStream(this);
                } catch (SoundException ex) {
                    System.out.println("Error in YinAnalystThread.run: " + ex.getMessage());
                    Gdx.app.log("PentaScore", "Error in YinAnalystThread.run: " + ex.getMessage());
                }
            }
            super.run();
        }

        /**
         * Turns a stream of pitch readings into notes. currentNote and currentTime hold the note
         * being sustained and when it began. A new name arriving more than a quarter beat after
         * that adds the sustained note with the elapsed time; a silence longer than 50 ms does the
         * same and clears currentNote. Notes are added only while recording.
         */
        public void handleDetectedPitch(float time, float pitch) {
            float dif;
            if (pitch > 0 && isRunning) {
                NoteRecognizer.ComparisonResult c = NoteRecognizer.identifyNote(pitch);
                if (c != null && c.note != null) {
                    //Si todavia se mantiene la misma nota, no hacemos nada
                    String detectedNote = c.note.getString(c.note.getCode()).replace(" ", "");
                    // A repeat of the sustained name changes nothing, so a long note is just a run
                    // of identical readings.
                    if (!currentNote.equals(detectedNote)) {
                        if (firstDetection) {
                            firstDetection = false;
                            currentTime = time;
                            currentNote = detectedNote;
                            try {
                                // A name missing from notesFrequencies makes get return null and
                                // the unboxing throw; the catch keeps the previous frequency.
                                currentFreq = notesFrequencies.get(detectedNote);
                            } catch (Exception e) {

                            }
                        } else {
                            // Short changes are absorbed because the quarter beat is 0.25 s at 60
                            // bpm. With A4 sustained since 1.0 s, a B4 reading at 1.2 s is
                            // ignored, while one at 1.3 s adds A4 lasting 0.3 s and starts B4.
                            dif = time - currentTime;

                            //Si la nota es muy corta, la omitimos
                            if (dif > getMinDuration()) {
                                //Agregamos la nota anterior con duracion dif
                                if (!currentNote.equals("")) {
                                    try {
                                        addNote(currentNote, currentFreq, dif, time);
                                    } catch (Exception ex) {

                                    }
                                }

                                //Reseteamos variables para poder encontrar la proxima nota
                                currentTime = time;
                                currentNote = detectedNote;
                                try {
                                    currentFreq = notesFrequencies.get(detectedNote);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }

                } else {
                    //No se pudo identificar la nota
                    dif = time - currentTime;
                }
            } else {
                // Covers silence and any reading while not recording. While idle, this keeps
                // resetting currentNote and currentTime, so a new recording starts timing fresh.
                // After a silence, the next note's time is measured from when the silence was
                // confirmed.
                dif = time - currentTime;
                //Si el silencio es muy corto, lo ignoramos
                if (dif > getMinSilenceDuration()) {
                    if (isRunning && !currentNote.equals("")) {
                        addNote(currentNote, currentFreq, dif, time);
                    }
                    currentNote = "";
                    currentTime = time;
                }
            }
       }
    }

    /**
     * One page's notes in display order. The array-taking constructor copies the references into a
     * new array, so the page is unaffected when notas is cleared.
     */
    private class Page {
        private Array<MusicalNote> notas;

        public Page() {
            notas = new Array<>();
        }

        public Page(Array<MusicalNote> _notas) {
            notas = new Array<>();
            for (MusicalNote note : _notas) {
                notas.add(note);
            }
        }

        public void addNote(MusicalNote note) {
            notas.add(note);
        }

        public Array<MusicalNote> getNotas() {
            return notas;
        }

        public void removeNote(MusicalNote note) {
            notas.removeValue(note, true);
        }
    }

    /**
     * Pausing the app stops recording through main; resume restarts it.
     */
    @Override
    public void pause() {
        isPaused = true;
        //Pausar la grabacion
        this.main.stopRecording();
    }

    @Override
    public void resume() {
        isPaused = false;
        //Reanudar la grabacion
        this.main.resumeRecording();
    }
}
