package elsaro.wolf.speedreading.library;

class DriveQueryCallback implements com.google.android.gms.common.api.s{

	final DriveBookmarkLoader dbl;

	DriveQueryCallback(DriveBookmarkLoader dbl){
		this.dbl=dbl;
	}
	
	@Override
	public void a(com.google.android.gms.common.api.r result) {
		this.handleQueryResult((com.google.android.gms.drive.h) result);
		
	}
	
	public void handleQueryResult(com.google.android.gms.drive.h result) {
         if (!result.a().e()) {
        	 dbl.showMessage("Error downloading bookmarks from Google Drive\n"+result.a()+"!");
            return;
        }
        if (result.a().e()) {
        	
        	com.google.android.gms.drive.p mdb = result.b();
        	System.out.println(mdb.b());
        	// Only the first result is checked, and only an exact file name match sets driveId.
        	if (mdb.b() > 0) {
        		com.google.android.gms.drive.o md = mdb.b(0);
        		if(md.c().equals("Elsaro_Speed_Reading_Bookmarks.dat")){
        			dbl.driveId=md.b();
        		}
        	}
        	// driveId is never cleared here, so a match from an earlier query also triggers the
        	// download.
        	if(dbl.driveId!=null)dbl.connectAndDownload();
        	else dbl.showMessage("No bookmarks available from Google Drive!");
        }
    }
}
