/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio120252$19 implements Runnable {
    
    final Audio120252 owner;
    
    Audio120252$19(Audio120252 owner) {
        
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        
    	// Close the dialog
    	
        owner.removeDialog(3);    	
        
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
