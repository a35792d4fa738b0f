/*
 * Lists the saved projects in a scrollable list and lets the user open, delete, share or rename
 * one, or go back to the composer. show() builds the widgets, lays them out in a table that fades
 * in, sends input to the stage first and then to the screen, and then attaches the click
 * listeners. The list always begins with a placeholder row from getRecordedSessions, so index 0
 * never names a project. The open, delete and share handlers act only when the selected index is
 * above 0. Picking a project enables the buttons and shows the rename row filled with its name.
 * Renaming or deleting reloads the list and hides that row again.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.melvodor.pentascore.PentaScore;
import com.melvodor.pentascore.Utils;

public class FilesManager extends BaseScreen {
    /**
     * Placeholder row inserted at index 0 of the list, so that index means no project is chosen.
     * As a list item, its text width also counts toward the list's preferred width when pack()
     * measures it.
     */
    final String BLANKS = "                                                                                      ";

    public FilesManager (PentaScore _main) {
        super(_main);
    }

    /**
     * Project names shown to the user. Index 0 is always the BLANKS placeholder.
     */
    List<String> grabaciones;
    ScrollPane listContainer;
    VerticalGroup recordingsList;

    Skin skin;
    Table table, tmpTable;
    private ImageButton btnOpen, btnDelete, btnBack, btnShare;
    TextButton btnOK;
    Label lblproject;
    TextField txtProjectName;

    private Sprite fondo;
    @Override
    public void show() {
        // Catching the back key routes Android's back button to keyDown instead of letting the
        // system close the app.
        Gdx.input.setCatchBackKey(true);
        Gdx.input.setCatchMenuKey(false);
        batch = new SpriteBatch();

        camera = new OrthographicCamera();
        // All pads and sizes below are in this 1136x640 virtual space, which is stretched to the
        // window.
        viewport = new StretchViewport(1136, 640, camera);
        multiplexer = new InputMultiplexer();
        skin = main.getResourceManager().getGuiSkin();

        lblproject = new Label(main.getResourceManager().getString("projectName"), skin, "fields");
        txtProjectName = new TextField("", skin, "default");
        btnOK = new TextButton("OK", skin, "form_button");

        recordingsList = new VerticalGroup();
        // The style is built by hand with only the vertical bar and knob drawables, since the list
        // scrolls only vertically.
        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = skin.getDrawable("scrollbar");
        sps.vScrollKnob = skin.getDrawable("scrollknot");

        btnBack = new ImageButton(skin, "btn_file_back");
        btnOpen = new ImageButton(skin, "btn_file_open");
        btnShare = new ImageButton(skin, "btn_file_share");
        btnDelete = new ImageButton(skin, "btn_file_delete");

        List.ListStyle listS = new List.ListStyle();
        listS.font = skin.getFont("small");
        listS.fontColorSelected = Color.BLACK;
        listS.fontColorUnselected = Color.BLACK;
        listS.selection = skin.getDrawable("listitem");
        listS.background = skin.getDrawable("listbackground");

        grabaciones = new List<String>(listS);
        grabaciones.setItems(getRecordedSessions());
        grabaciones.pack();

        listContainer = new ScrollPane(grabaciones, sps);

        // Always shows the vertical scrollbar, even when every project fits within the 350-unit
        // height.
        listContainer.setForceScroll(false, true);
        listContainer.pack();
        listContainer.layout();

        stage = new Stage(viewport);

        table = new Table();
        table.align(Align.top);

        // colspan(4) makes this row span the four button columns of the bottom row.
        table.row().align(Align.top).padTop(20).padBottom(20).colspan(4);
        HorizontalGroup hg = new HorizontalGroup();
        hg.space(10);
        hg.addActor(lblproject);
        hg.addActor(txtProjectName);
        hg.addActor(btnOK);
        table.add(hg);
        txtProjectName.setWidth(300);
        lblproject.setVisible(false);
        txtProjectName.setVisible(false);
        btnOK.setVisible(false);


        table.row().align(Align.top).padBottom(20).colspan(4);
        table.add(listContainer).height(350);

        // Nothing is selected at start, so actions on a selection start disabled.
        btnOpen.setDisabled(true);
        btnShare.setDisabled(true);
        btnDelete.setDisabled(true);

        // expand() takes the leftover height, which pushes this four-cell button row to the
        // bottom. The 220 and 200 outer pads keep the row away from the screen edges.
        table.row().expand().align(Align.bottom).padBottom(20);
        table.add(btnOpen).align(Align.center).align(Align.bottom).padLeft(220).padRight(20);
        table.add(btnDelete).align(Align.center).align(Align.bottom).padLeft(20).padRight(20);
        table.add(btnShare).align(Align.center).align(Align.bottom).padLeft(20).padRight(20);
        table.add(btnBack).align(Align.center).align(Align.bottom).padLeft(20).padRight(200);

        // Alpha starts at 0 so the 0.25 s fadeIn action below runs from invisible to opaque.
        table.getColor().a = 0f;

        // Added before the table, so the background is drawn behind it.
        stage.addActor(new Image(skin.getDrawable("backgroundFiles")));

        stage.addActor(table);

        table.addAction(Actions.fadeIn(0.25f));
        table.setFillParent(true);
        table.pack();

        // The stage comes first so widgets take clicks; keys the stage does not use reach this
        // screen's keyDown.
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);

        // Listeners go on last, onto the widgets this call has just created.
        setButtonActions();
    }

    private void setButtonActions() {
        btnOK.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // The current selection is the old name. The project is renamed through Utils,
                // main is told, and only then is the list reloaded.
                String newName = txtProjectName.getText();
                Gdx.app.log("PentaScore", txtProjectName.getText());
                Utils.renameProject(grabaciones.getSelected(), newName);
                main.notifyProjectRename(grabaciones.getSelected(), newName);

                // Reloading puts the placeholder back at index 0 and lists the new name.
                grabaciones.setItems(getRecordedSessions());
                lblproject.setVisible(false);
                txtProjectName.setVisible(false);
                btnOK.setVisible(false);
            }
        });
        // Runs after the list has updated its selection on a click, and syncs the buttons and
        // rename row to it.
        grabaciones.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // index 0 is the blank placeholder row
                if (grabaciones.getSelectedIndex()>0) {
                    btnOpen.setDisabled(false);
                    btnShare.setDisabled(false);
                    btnDelete.setDisabled(false);

                    lblproject.setVisible(true);
                    txtProjectName.setVisible(true);
                    btnOK.setVisible(true);
                    // Fills the field with the current name so the user edits it rather than
                    // retyping it.
                    txtProjectName.setText(grabaciones.getSelected());
                }
                else {
                    lblproject.setVisible(false);
                    txtProjectName.setVisible(false);
                    btnOK.setVisible(false);
                    btnOpen.setDisabled(true);
                    btnShare.setDisabled(true);
                    btnDelete.setDisabled(true);
                }
            }
        });

        btnBack.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Back passes an empty name to restoreProject. Open passes the selected name
                // instead.
                main.restoreProject("");
                main.gotoComposer();
            }
        });

        btnOpen.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Guard against acting on the placeholder row.
                if (grabaciones.getSelectedIndex()>0) {
                    main.getPlatformHandler().trackScreenView("open_project");
                    main.restoreProject(grabaciones.getSelected());
                    main.gotoComposer();
                }
            }
        });

        btnDelete.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (grabaciones.getSelectedIndex()>0) {
                    main.getPlatformHandler().trackScreenView("delete_project");
                    // Once the project is deleted and the list reloaded, there is no selection
                    // left, so the UI goes back to its starting state.
                    Utils.deleteProject(grabaciones.getSelected());
                    grabaciones.setItems(getRecordedSessions());
                    lblproject.setVisible(false);
                    txtProjectName.setVisible(false);
                    btnOK.setVisible(false);
                    btnOpen.setDisabled(true);
                    btnShare.setDisabled(true);
                    btnDelete.setDisabled(true);
                }
            }
        });
        btnShare.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (grabaciones.getSelectedIndex()>0) {
                    main.getPlatformHandler().trackScreenView("share_project");
                    main.shareProject(grabaciones.getSelected());
                }
            }
        });
    }

    /**
     * Escape or back leaves for the composer. Returning false lets the event go on unconsumed.
     */
    public boolean keyDown (int keycode) {
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            main.gotoComposer();
        }
        return false;
    }

    /**
     * Gets the project names from Utils and inserts BLANKS in front. For example, projects [a, b]
     * become [BLANKS, a, b], so a sits at index 1.
     */
    private Array<String> getRecordedSessions() {
        Array<String> items = Utils.getProjects();
        items.insert(0, BLANKS);
        return items;
    }
}
