/*
 * Moves the book view forward one page, staying on the last page, then syncs the seek bar and
 * loads that page.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class NextPageListener implements View.OnClickListener 
{
  final BookMode book;
  NextPageListener(BookMode book)
  { this.book = book;
  }
  @Override
  public void onClick(View v) 
  {
    book.pageIndex = Math.min(book.pageCount-1, book.pageIndex+1);
    book.pageSeekBar.setProgress(book.pageIndex);
    book.loadPage();              
  }  
}
