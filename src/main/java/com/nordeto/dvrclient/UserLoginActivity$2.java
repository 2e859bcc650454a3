package com.nordeto.dvrclient;

import android.text.InputType;
import android.widget.CompoundButton;

/**
 * Switches the key field between visible text and a masked password. Both variants keep
 * TYPE_CLASS_TEXT, because a variation flag needs a class flag.
 */
class UserLoginActivity$2
	implements CompoundButton.OnCheckedChangeListener
{

	UserLoginActivity$2(UserLoginActivity useractivitylogin)
	{
		activity = useractivitylogin;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) 
		{
			activity.editText2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		} 
		else 
		{
			activity.editText2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
	}
					
	final UserLoginActivity activity;
}
