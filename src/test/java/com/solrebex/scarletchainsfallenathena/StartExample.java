/*
 * The start example: launches MainActivity under Robolectric, answers the folder picker with the
 * folder given as -Dfolder, and sends the calls in the file given as -Dcalls, one a line such as
 * write {"name":"slot 1","data":"hello"}, printing each reply that the bridge gives the web view.
 */
package com.solrebex.scarletchainsfallenathena;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		WebPage page = new WebPage();
		System.out.println("bridge up, SaveMirror registered: " + (page.activity.getBridge().getPlugin("SaveMirror") != null));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split(" ", 2);
			if (call[0].isEmpty()) continue;
			String reply = page.call(call[0], call.length > 1 ? call[1] : "{}");
			if (reply == null) reply = page.pick(new File(System.getProperty("folder")));
			System.out.println(line + " -> " + reply);
		}
	}
}
