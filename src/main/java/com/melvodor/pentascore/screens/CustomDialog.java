/*
 * Modal dialog fixed in place, whose preferred size is a fraction of 1136 by 640 (0.75 and 0.3 by
 * default, so 852 by 192). It shows centered, wrapped text and buttons that all use one skin style
 * name. text, replaceText and button each return the dialog for chaining.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

public class CustomDialog extends Dialog{
	private Skin skin;
	private String dialogStyle;
	private float width, height;
	
	
	
	public CustomDialog(String title, Skin skin, String dialogStyle) {
		super(title, skin, dialogStyle);
		this.skin = skin;
		this.dialogStyle = dialogStyle;
		width = .75f;
		height = .3f;
		initialize();
	}
	
	/**
	 * Changes only the preferred size; the content-cell width default was already set from the
	 * initial width in the constructor.
	 */
	public void setProportions(float _width, float _height)
	{
		width = _width;
		height = _height;
	}
	
	private void initialize()
	{
		padTop(80);
		// Cell defaults apply only to cells added later, so they are set here before any text or
		// button is added.
		getButtonTable().defaults().height(60).width(100);
		// With the defaults, content cells are 852 wide and as tall as their text, so the buttons
		// stay inside the dialog.
		getContentTable().defaults().width(width * 1136.0f);
		setModal(true);
		setMovable(false);
		setResizable(false);
		getContentTable().align(Align.center);
		getTitleLabel().setAlignment(Align.center);
	}
	
	@Override
	public CustomDialog text(String text)
	{
		Label l = new Label(text, skin, dialogStyle);
		l.setAlignment(Align.center);
		l.setWrap(true);
		super.text(l);
		return this;
	}
	
	public CustomDialog replaceText(String text)
	{
		Label l = new Label(text, skin, dialogStyle);
		l.setAlignment(Align.center);
		l.setWrap(true);
		getContentTable().clearChildren();
		super.text(l);
		return this;
	}
	
	/**
	 * dialogStyle names the window, label and text button styles alike, so the skin needs an entry
	 * of each type under that name.
	 */
	public CustomDialog button(String buttonText, InputListener listener)
	{
		TextButton button = new TextButton(buttonText, skin, dialogStyle);
		button.addListener(listener);
		button(button).padBottom(20);
		return this;
	}
	
	@Override
	public float getPrefWidth()
	{
		return 1136.0f * width;
	}
	
	@Override
	public float getPrefHeight()
	{
		return 640.0f * height;
	}
}
