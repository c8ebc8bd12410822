package org.valdedex.src;

final class LoginThread extends Thread {
    private MyLocationController form;

    LoginThread(MyLocationController myLocationController) {
        this.form = myLocationController;
    }

    public final void run() {
        // busy is reset only when nothing throws; an exception leaves it true.
        AppState.busy = true;

        try {
            int networkStatus = form.map.getErrorCode();
            // Login runs only on status 200. An empty user name or password, or skipAutoLogin,
            // shows the location without credentials.
            if (networkStatus == 200) {
                AppState.navStack.push(Boolean.FALSE);

                boolean skipLogin = AppState.userName.equalsIgnoreCase("") || AppState.password.equalsIgnoreCase("")
                        || AppState.skipAutoLogin;
                if (!skipLogin) {
                    form.showLocation(true, AppState.userName, AppState.password, false);
                } else {
                    form.showLocation(false, "", "", false);
                }
            }

            AppState.busy = false;
        } catch (Exception exLogin) {
        }
    }

}
