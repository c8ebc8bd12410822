package org.valdedex.src;

final class GpsUploadThread extends Thread {
    private MapCanvas canvas;

    GpsUploadThread(MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        System.out.println("*** GpsUploader started");
        // The thread ends when runGpsUploadLoop returns.
        canvas.runGpsUploadLoop();
    }

}
