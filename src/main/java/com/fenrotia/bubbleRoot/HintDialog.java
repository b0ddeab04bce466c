/*
 * Dialog that shows one numbered hint, built from string and drawable resources looked up by the
 * names hint<N>_text and hint<N>_image. It opens on a random hint, and tapping the image steps to
 * the next hint, wrapping after the last. The close button can store hints_disabled in the default
 * preferences before dismissing.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class HintDialog extends Dialog{

	/**
	 * Hints are numbered from 1 to MAX_HINTS, and each number needs both its text and its image
	 * resource.
	 */
	private int m_iCurrentHint = 1;
	/**
	 * Set in onStart. UpdateContent does nothing before that, so a call to SetHintContent made
	 * earlier has no effect.
	 */
	private boolean m_bStarted = false;
	private int MAX_HINTS = 19;

	Activity m_oContext;

	public HintDialog(Activity context) {
		super(context, R.style.hintDialogStyle);
		m_oContext = context;
		setTitle(R.string.hints);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hint_dialog);

		Random oRandom = new Random();

		// nextInt(MAX_HINTS - 1) gives 0 to 17, so the first hint shown is 1 to 18. Hint 19 is
		// reached only by tapping.
		m_iCurrentHint = oRandom.nextInt(MAX_HINTS - 1) + 1;

		if(m_iCurrentHint > MAX_HINTS)
		{
			m_iCurrentHint = 1;
		}


		((Button) findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				boolean bHideHints = ((CheckBox) findViewById(R.id.check_hide_hints)).isChecked();

				// An unchecked box leaves the preference as it is; nothing here clears it.
				if(bHideHints)
				{
					SharedPreferences.Editor oTempEdit = ((BubbleBurstApplication) m_oContext.getApplication()).getDefaultPreferences().edit();
					oTempEdit.putBoolean("hints_disabled", true);
					oTempEdit.commit();
				}

				dismiss();
			}
		});

		((ImageView) findViewById(R.id.image_hint)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Steps through 1 to 19, and going past 19 wraps back to 1.
				m_iCurrentHint++;

				if(m_iCurrentHint > MAX_HINTS)
				{
					m_iCurrentHint = 1;
				}

				UpdateContent();
			}
		});
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		m_bStarted = true;
		UpdateContent();
	}


	public void SetHintContent()
	{
		UpdateContent();
	}

	private void UpdateContent()
	{
		if(m_bStarted)
		{
			String sHintMessage = m_oContext.getResources().getText(m_oContext.getResources().getIdentifier("hint" + m_iCurrentHint + "_text", "string", m_oContext.getPackageName())).toString();
			((TextView) findViewById(R.id.text_hint_text)).setText(sHintMessage);


			Drawable oHintImage = m_oContext.getResources().getDrawable(m_oContext.getResources().getIdentifier("hint" + m_iCurrentHint + "_image", "drawable", m_oContext.getPackageName()));
			((ImageView) findViewById(R.id.image_hint)).setImageDrawable(oHintImage);
		}

	}


}
