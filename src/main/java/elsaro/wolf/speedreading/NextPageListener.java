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
    // Clamped to the last page, so a click on the last page just redraws it.
    book.currentPage = Math.min(book.pageCount-1, book.currentPage+1);
    book.pageSeekBar.setProgress(book.currentPage);
    book.showPage();              
  }  
}
