/*
 * Click handler that moves BookMode back one page and reloads it.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class PrevPageClickListener implements View.OnClickListener {
    
	final BookMode bookMode;
	
	PrevPageClickListener(BookMode bookMode){
		this.bookMode = bookMode;
	}
	
	
	@Override
	public void onClick(View v) {	
    	// Clamped at 0, so a click on the first page just reloads page 0.
    	bookMode.pageIndex = Math.max(0, bookMode.pageIndex - 1);
		bookMode.pageSeekBar.setProgress(bookMode.pageIndex);
		bookMode.loadPage();
	}
}
