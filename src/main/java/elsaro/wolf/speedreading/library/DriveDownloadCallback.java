package elsaro.wolf.speedreading.library;

class DriveDownloadCallback implements com.google.android.gms.common.api.s
{
  DriveDownloadCallback(DriveBookmarkUploader uploader)
  {
    this.task = uploader;
  }

  public void a(com.google.android.gms.common.api.r result)
  {
    handleDriveContents((com.google.android.gms.drive.h)result);
  }

  public void handleDriveContents(com.google.android.gms.drive.h result)
  {
    // On success the upload runs whether or not a match was found. Only the first result is
    // checked against the bookmark file name.
    if (!result.a().e())
    {
      this.task.showMessage("Error downloading bookmarks from Google Drive\n" + result.a() + "!");
    }
    else if (result.a().e())
    {
      com.google.android.gms.drive.p buffer = result.b();
      System.out.println(buffer.b());
      if (buffer.b() > 0)
      {
        com.google.android.gms.drive.o metadata = buffer.b(0);
        if (metadata.c().equals("Elsaro_Speed_Reading_Bookmarks.dat"))
          this.task.driveId = metadata.b();
      }
      this.task.connectAndUpload();
    }
  }

  private final DriveBookmarkUploader task;
}
