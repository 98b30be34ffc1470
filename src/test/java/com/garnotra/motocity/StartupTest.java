package com.garnotra.motocity;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstRunShowsNoticeThenLoginOnceUserStored() throws Exception {
        Phone.start();
        Phone.screen(SmsConfirmCanvas.class);
        RecordStorage.userName = "alice";
        RecordStorage.setupDone = false;
        RecordStorage.saveSettings();
        Phone.restart();
        LoginForm login = Phone.screen(LoginForm.class);
        assertEquals("alice", login.getUsername());
    }
}
