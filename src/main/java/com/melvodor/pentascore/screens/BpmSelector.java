/*
 * Modal dialog with a vertical slider for picking a tempo from 60 to 160 bpm, shown beside a label
 * and closed with an Ok button. The slider listener turns its 1–42 position into bpm through map
 * and stores it for getSelectedBpm. Hide requests are ignored unless they come from forceHide, and
 * visible tracks whether the dialog is open.
 */
package com.melvodor.pentascore.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.melvodor.pentascore.PentaScore;

public class BpmSelector extends BaseSelector{
	Slider bpmSlider;
	Label selectedBpmLabel;
	TextButton btnOk;
	/**
	 * initialize runs inside the BaseSelector constructor, before these initializers, so
	 * selectedBpm is reset to 60 and visible to false afterwards. The widget fields have no
	 * initializer and keep what initialize built.
	 */
	float selectedBpm = 60;
	boolean visible = false;
	
	public BpmSelector(String title, Skin skin, String windowStyleName,	PentaScore _main, Stage _stage) {
		super(title, skin, windowStyleName, _main, _stage);
	}
	
	public float getSelectedBpm()
	{
		return selectedBpm;
	}
	
	@Override
	public Dialog show(Stage stage)
	{
		visible = true;
		return super.show(stage);
	}
	
	private float map(float value)
	{
		float input_range = 42 - 1;
		float output_range = 160 - 60;
		// Linear map from 1..42 to 60..160, then rounded: 1 gives 60 and 42 gives 160, while 21
		// gives 20*100/41+60 = 108.78, which rounds to 109.
		return Math.round((value - 1) * output_range / input_range + 60);
	}
	
	@Override
	public void initialize()
	{
		selectedBpmLabel = new Label("60 bpm", skin, "bpm");
		selectedBpmLabel.setFontScale(0.5f);
		btnOk = new TextButton("Ok", skin, "dialog_button");
		
		Slider.SliderStyle sstyle = new Slider.SliderStyle(skin.getDrawable("slider"), skin.getDrawable("silder_knob"));
		bpmSlider = new Slider(1, 42, 1, true, sstyle);
		bpmSlider.addListener(new ChangeListener()
		{
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				try
				{
					selectedBpm = map(bpmSlider.getValue());
					selectedBpmLabel.setText((int)selectedBpm + " bpm");
				}catch(Exception ex)
				{
					Gdx.app.log("PentaScore", "ERROR: " + ex.getMessage());
				}
			}
		});
		
		btnOk.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y) {
				forceHide();
			}
		});
		
		getContentTable().row().align(Align.top).expandY().align(Align.left);
		getContentTable().add(bpmSlider).height(250);
		getContentTable().add(selectedBpmLabel).width(100);
		// colspan(2) lets the Ok button span both the slider column and the label column.
		getContentTable().row().align(Align.bottom).colspan(2).padBottom(20);
		getContentTable().add(btnOk).width(100);
		
		super.initialize();
		
		bpmSlider.setValue(1);
		visible = true;
	}
	
	@Override
	public void hide(Action action)
	{
		// Only a hide started by forceHide gets through; the flag is cleared first, so the next
		// hide from elsewhere is blocked again.
		if(hideMe)
		{
			hideMe = false;
			visible = false;
			super.hide(action);
		}
	}
	
	void forceHide()
	{
		hideMe = true;
		hide();
	}
	
	public boolean isShowing()
	{
		return visible;
	}
}
