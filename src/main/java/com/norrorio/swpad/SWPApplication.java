package com.norrorio.swpad;

import android.app.Application;

import com.norrorio.swpad.dao.DaoMaster;
import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.SWPDBUpdateHelper;

public class SWPApplication extends Application {

    private static DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConfig.initializePreferences(this);
        SWPDBUpdateHelper helper = new SWPDBUpdateHelper(this, null);
        daoSession = new DaoMaster(helper.getDatabase()).newSession();
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }
}
