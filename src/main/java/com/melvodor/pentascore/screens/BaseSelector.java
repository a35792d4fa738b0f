/*
 * Base for modal, movable, fixed-size selector dialogs. The constructor stores the app and stage,
 * takes the skin from the app's resource manager rather than from the skin argument, and then
 * calls initialize, which subclasses override and extend with super.initialize().
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.melvodor.pentascore.PentaScore;

public class BaseSelector extends Dialog{
	PentaScore main;
	Stage stage;
	protected Skin skin;
	boolean hideMe;
	public BaseSelector(String title, Skin skin, String windowStyleName, PentaScore _main, Stage _stage) {
		super(title, skin, windowStyleName);
		main = _main;
		stage = _stage;
		this.skin = main.getResourceManager().getGuiSkin();
		hideMe = false;
		initialize();
	}
	
	
	public void initialize()
	{
		setModal(true);
		setMovable(true);
		setResizable(false);
		padTop(0);
	}
	@Override
	public float getPrefWidth()
	{
		return 350;
	}
	@Override
	public float getPrefHeight()
	{
		return 350;
	}
}
