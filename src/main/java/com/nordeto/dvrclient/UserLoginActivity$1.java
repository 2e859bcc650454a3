package com.nordeto.dvrclient;

import android.widget.CompoundButton;

/**
 * Save-login checkbox. isSave is 1 when checked and 0 otherwise, and the login button reads it.
 */
class UserLoginActivity$1
	implements CompoundButton.OnCheckedChangeListener
{

	UserLoginActivity$1(UserLoginActivity useractivitylogin)
	{
		activity = useractivitylogin;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{

		if (isChecked) 
		{
			activity.isSave = 1;
		} 
		else 
		{
			activity.isSave = 0;
		}
	}
	
	final UserLoginActivity activity;
}
