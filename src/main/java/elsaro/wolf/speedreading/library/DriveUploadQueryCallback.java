/*
 * Handles the Drive query for the bookmarks file. On failure it shows the status and disconnects.
 * On success it scans the returned metadata for the fixed bookmark file name, stores a match's
 * DriveId on the uploader, releases the buffer and calls connectAndUpload, which then finds
 * driveId either set or left as it was.
 */
package elsaro.wolf.speedreading.library;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

class DriveUploadQueryCallback implements ResultCallback
{
  DriveUploadQueryCallback(DriveBookmarkUploader uploader)
  {
    this.uploader = uploader;
  }

  public void onResult(Result result)
  {
    handleQueryResult((DriveApi.MetadataBufferResult)result);
  }

  public void handleQueryResult(DriveApi.MetadataBufferResult result)
  {
    // On success the upload runs whether or not a match was found. Each child is checked
    // against the bookmark file name.
    if (!result.getStatus().isSuccess())
    {
      this.uploader.showMessage("Error downloading bookmarks from Google Drive\n" + result.getStatus() + "!");
      this.uploader.apiClient.disconnect();
    }
    else if (result.getStatus().isSuccess())
    {
      MetadataBuffer buffer = result.getMetadataBuffer();
      System.out.println(buffer.getCount());
      for (int i = 0; i < buffer.getCount(); i++)
      {
        Metadata metadata = buffer.get(i);
        // If several children carry this title, the last one scanned wins; if none does, driveId
        // keeps its earlier value.
        if (metadata.getTitle().equals("Elsaro_Speed_Reading_Bookmarks.dat"))
          this.uploader.driveId = metadata.getDriveId();
      }
      buffer.release();
      this.uploader.connectAndUpload();
    }
  }

  private final DriveBookmarkUploader uploader;
}
