/*
 * Gives every test class a fresh temporary folder and a new host.Phone for each test, and closes
 * the phone afterwards. The phone's printed output is discarded.
 */
package com.motorola.android.plugger;

import host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

/** A test on the phone's stand-ins, with a folder for its media files. */
abstract class PhoneTest {
    /**
     * JUnit creates the folder before each test and deletes it after, so media files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File dir;
    Phone phone;

    @Before
    public void setUpPhone() {
        dir = folder.getRoot();
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void closePhone() {
        phone.close();
    }
}
