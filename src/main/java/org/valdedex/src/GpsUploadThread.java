package org.valdedex.src;

final class GpsUploadThread extends Thread {
    private MapCanvas uploader;

    GpsUploadThread(MapCanvas radarMapCanvas) {
        this.uploader = radarMapCanvas;
    }

    public final void run() {
        System.out.println("*** GpsUploader started");
        // The thread ends when runGpsUploadLoop returns.
        uploader.runGpsUploadLoop();
    }

}
