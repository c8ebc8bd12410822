package org.valdedex.src;

final class LoginThread extends Thread {
    private MyLocationController controller;

    LoginThread(MyLocationController myLocationController) {
        this.controller = myLocationController;
    }

    public final void run() {
        // busy is reset only when nothing throws; an exception leaves it true.
        AppState.busy = true;

        try {
            int networkStatus = controller.map.getErrorCode();
            // Login runs only on status 200. An empty user name or password, or skipAutoLogin,
            // shows the location without credentials.
            if (networkStatus == 200) {
                AppState.navStack.push(Boolean.FALSE);

                boolean skipLogin = AppState.userName.equalsIgnoreCase("") || AppState.password.equalsIgnoreCase("")
                        || AppState.skipAutoLogin;
                if (!skipLogin) {
                    controller.showLocation(true, AppState.userName, AppState.password, false);
                } else {
                    controller.showLocation(false, "", "", false);
                }
            }

            AppState.busy = false;
        } catch (Exception exLogin) {
        }
    }

}
