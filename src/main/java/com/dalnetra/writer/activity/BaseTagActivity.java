/*
 * Sits between FragmentWrapperActivity and the tag editors and only intercepts activity results,
 * so an editor that was started for a result passes the write's success straight back to its own
 * caller.
 */
package com.dalnetra.writer.activity;

import android.content.Intent;

/**
 * Base for the tag editors. Once WriteTagActivity reports a written tag, the editor closes with
 * RESULT_OK too; every other result goes on to the fragments.
 */
public abstract class BaseTagActivity extends FragmentWrapperActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WriteTagActivity.REQUEST_WRITE_TAG && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
