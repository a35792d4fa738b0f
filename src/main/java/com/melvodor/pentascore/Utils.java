/*
 * Static helpers used across the app: formatters that zero-pad time fields, a sleep that swallows
 * interrupts (NetworkManager polls with it), and project storage under the local pentascore/
 * directory. A project named N is the notes file pentascore/N.json plus an optional
 * pentascore/N.midi. Save and load handle the notes, delete and rename act on both files so they
 * stay paired, and getProjects recovers names from the .json files.
 */
package com.melvodor.pentascore;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.melvodor.pentascore.sound.MusicalNote;

import java.util.Calendar;

public class Utils {
	
	/**
	 * Returns string representation of time
	 * ie: 2013-07-30 18:30:56
	 */
	public static String getDateTimeString(Calendar date)
	{
		String resp = "";
		// Calendar.MONTH is zero-based, so July comes back as 6, becomes 7 here and is printed as
		// "07".
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int minute = date.get(Calendar.MINUTE);
		int second = date.get(Calendar.SECOND);
		
		resp = date.get(Calendar.YEAR) + 
					"-" + ((month >= 10) ? month : ("0" +  month)) +
					 "-" + ((day >= 10) ? day : ("0" + day));
		resp += " " + ((hour >= 10) ? hour : ("0" + hour)) + ":" +
				((minute >= 10) ? minute : ("0" + minute)) + ":" + 
				((second >= 10) ? second : ("0" + second));
		return resp;
	}
	
	/**
	 * Returns string of time from seconds in format: hh:mm:ss
	 * @param time Time in seconds
	 */
	public static String getTimeString(int time)
	{
		// Example: 3725 seconds gives hour 1, minute 2, second 5, so "01:02:05"; 125 seconds gives
		// hour 0, so the hour part is dropped and the result is "02:05".
		int hour = (time / (60 * 60));
		int minute = ((time % (60 * 60)) / 60);
		int second = (time % (60 * 60)) % 60;
		String resp = "";
		
		resp = ((hour >= 10) ? hour + ":" : ((hour == 0) ? "" : ("0" + hour + ":")));
		resp = resp +  ((minute >= 10) ? minute : ("0" + minute));
		resp = resp + ":" + ((second >= 10) ? second : ("0" + second));
		
		return resp;
	}
	
	public static void sleep(long millis)
	{
		// An interrupt ends the wait early; the exception is printed and not rethrown, so the
		// caller simply carries on.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    public static void saveProject(String projectName, Array<MusicalNote> notes)
    {
        Json json = new Json();
        Array<MusicalNote.POJONote> list = new Array<MusicalNote.POJONote>();
        for(MusicalNote note : notes)
        {
            list.add(note.getPojoNote());
        }
        String content = json.toJson(list);
        // The notes are written as a JSON array of POJONote objects, replacing any earlier file of
        // that name because append is false.
        Gdx.files.local("pentascore/" + projectName + ".json").writeString(content, false);
    }

    public static Array<MusicalNote.POJONote> loadProject(String projectName)
    {
        Json json = new Json();
        Array<MusicalNote.POJONote> notes = json.fromJson(Array.class, Gdx.files.local("pentascore/" + projectName + ".json"));
        return notes;
    }

    public static void deleteProject(String projectName)
    {
        FileHandle handle = Gdx.files.local("pentascore/" + projectName + ".json");
        handle.delete();
        // The .midi companion is deleted as well, so the project's two files go together.
        Gdx.files.local("pentascore/" + projectName + ".midi").delete();
    }

    public static void renameProject(String oldName, String newName)
    {
        // Nothing happens when the names match; otherwise the notes file is moved, and the .midi
        // file is moved only if it exists.
        if(oldName != newName && !oldName.equals(newName))
        {
            FileHandle oldFile = Gdx.files.local("pentascore/" + oldName + ".json");
            FileHandle newFile = Gdx.files.local("pentascore/" + newName + ".json");
            oldFile.moveTo(newFile);
            FileHandle oldMidi = Gdx.files.local("pentascore/" + oldName + ".midi");
            if(oldMidi.exists())
                oldMidi.moveTo(Gdx.files.local("pentascore/" + newName + ".midi"));
        }
    }

    public static Array<String> getProjects()
    {
        Array<String> projects = new Array<String>();
        // Only .json entries are listed, so a project that also has a .midi file still appears
        // once.
        for(FileHandle entry : Gdx.files.local("pentascore/").list(".json"))
        {
            // Each project file in pentascore/ is listed by its file name without the extension.
            projects.add(entry.nameWithoutExtension());
        }
        return projects;
    }

}
