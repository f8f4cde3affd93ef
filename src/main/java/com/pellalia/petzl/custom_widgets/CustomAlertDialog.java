/*
 * Builds an AlertDialog from a custom layout that has a message and up to two text buttons. A
 * button is hidden when its text id is 0. Otherwise a click runs the given listener, if there is
 * one, and then dismisses the dialog. The dialog is returned without being shown.
 */
package com.pellalia.petzl.custom_widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pellalia.petzl.R;

public class CustomAlertDialog {
	
	
	public static AlertDialog getAlertDialog(Context context, int messageId, int yesTextId, int noTextId, final View.OnClickListener noListener, final View.OnClickListener yesListener) {
		final AlertDialog retour = new AlertDialog.Builder(context).create();
		
		// A null root is used because the view is attached to the dialog later through setView.
		View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
		
		TextView texteMessage = ((TextView) dialogView.findViewById(R.id.custom_alert_dialog_message));
		texteMessage.setText(messageId);
		
		/**
		 * Configure le bouton "oui"
		 */
		TextView texteOui = ((TextView) dialogView.findViewById(R.id.custom_alert_dialog_oui));
		// 0 stands for "no button" here, so any real string resource id keeps the button visible.
		if(yesTextId != 0) {
			texteOui.setText(yesTextId);
			texteOui.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(yesListener != null) yesListener.onClick(v);
					retour.dismiss();
				}
			});
		} else {
			texteOui.setVisibility(View.GONE);
		}
		
		/**
		 * Configure le bouton "non"
		 */
		TextView texteNon = ((TextView) dialogView.findViewById(R.id.custom_alert_dialog_non));
		if(noTextId != 0) {
			texteNon.setText(noTextId);
			
			// With no listener, the no button only dismisses the dialog.
			if(noListener == null) { // Si on n'a pas spécifié de listener ....
				texteNon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retour.dismiss();
					}
				});
			} else {
				texteNon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener runs before dismiss, so it is called while the dialog is
						// still showing.
						noListener.onClick(v);
						retour.dismiss();
					}
				});
			}
			
		} else {
			texteNon.setVisibility(View.GONE);
		}
		
		retour.setView(dialogView);
		return retour;
	}
}
