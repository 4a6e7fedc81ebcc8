/*
 * Builds the record sent for an uncaught crash. The constructor names the event, snapshots memory
 * and fixes the time to crash. logCrash must then be called with the failing thread and throwable;
 * it fills the exception fields and the CrashDetails holder with the printed trace, every live
 * thread's stack and up to 128 logcat lines. It also stores a hash of the call path and the first
 * frame from a class outside the system class loaders.
 */
package com.velronor.metrics.bloodhound.data.crash;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;
import com.velronor.metrics.bloodhound.data.baserecord.Memory;
import com.velronor.metrics.bloodhound.data.logcat.LogcatReader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CrashRecord extends ExtendedRecord
{
	@SerializedName("crash_details")
	private CrashDetails crashDetails;

	@SerializedName("throwable_name")
	private String throwableName;

	@SerializedName("thread_id")
	private long threadId;

	@SerializedName("exception_message")
	private String exceptionMessage;

	@SerializedName("suspect_line")
	private String suspectLine;

	@SerializedName("stack_trace_hash")
	private String stackTraceHash;

	@SerializedName("time_to_crash_ms")
	private final long timeToCrash;

	public CrashRecord(Bloodhound bloodhound)
	{
		super(bloodhound);
		setEventName("crash-metrics");
		memory = new Memory();
		crashDetails = new CrashDetails();
		// Measured when the record is built, not when logCrash runs, as the difference between
		// SystemClock.elapsedRealtime() and Bloodhound.APP_START_TIME.
		timeToCrash = SystemClock.elapsedRealtime() - Bloodhound.APP_START_TIME;
	}

	public void logCrash(Thread thread, Throwable throwable)
	{
		crashDetails.stackTrace = getFullStackTrace(throwable);
		threadId = thread.getId();
		stackTraceHash = getStackTraceHash(throwable);
		exceptionMessage = throwable.getMessage();
		crashDetails.allThreads = getThreadStackTraces();

		// The first printed line is the throwable's toString, such as
		// "java.lang.IllegalStateException: bad state", so throwableName holds both the class name
		// and the message.
		if(crashDetails.stackTrace != null && crashDetails.stackTrace.length >= 1)
			throwableName = crashDetails.stackTrace[0];

		crashDetails.logcat = getLogcatLines();

		StackTraceElement suspectLineforCrash = getSuspectedLine(throwable);
		if(suspectLineforCrash != null)
			suspectLine = suspectLineforCrash.toString();
	}

	private List<String> getLogcatLines()
	{
		return new LogcatReader().readLines(128);
	}

	/**
	 * Returns the trace as printStackTrace prints it, one array entry per line.
	 */
	private static String[] getFullStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace prints the causes too, each after "Caused by: ".
		t.printStackTrace(pw);

		return sw.toString().split("\n");
	}

	private List<HashMap<String, Object>> getThreadStackTraces()
	{
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

		// ThreadComparator makes the TreeMap order threads by ascending id, so the list always
		// comes out in the same order.
		SortedMap<Thread, StackTraceElement[]> sortedThreads = new TreeMap<Thread, StackTraceElement[]>(new ThreadComparator());
		sortedThreads.putAll(Thread.getAllStackTraces());

		for(Map.Entry<Thread, StackTraceElement[]> mapEntry : sortedThreads.entrySet())
		{
			HashMap<String, Object> threadTrace = new HashMap<String, Object>();
			Thread thread = mapEntry.getKey();
			StackTraceElement[] elements = mapEntry.getValue();

			threadTrace.put("name", thread.getName());
			threadTrace.put("id", thread.getId());
			threadTrace.put("state", thread.getState().name());
			threadTrace.put("p", thread.getPriority());

			List<String> stackTraceList = new ArrayList<String>();
			StringBuilder elementStringBuilder = new StringBuilder();
			// Each frame becomes text like "com.example.Foo.run(Foo.java:42)". A missing file name
			// gives "Unknown Source", and line number -2, which Java uses for native frames, gives
			// "Native Method".
			for(StackTraceElement element : elements)
			{
				elementStringBuilder.append(element.getClassName());
				elementStringBuilder.append(".");
				elementStringBuilder.append(element.getMethodName());
				elementStringBuilder.append("(");
				if(element.getFileName() == null)
				{
					elementStringBuilder.append("Unknown Source");
				}
				else
				{
					if(element.getLineNumber() == -2)
					{
						elementStringBuilder.append("Native Method");
					}
					else
					{
						elementStringBuilder.append(element.getFileName());
						elementStringBuilder.append(":");
						elementStringBuilder.append(element.getLineNumber());
					}
				}
				elementStringBuilder.append(")");
				stackTraceList.add(elementStringBuilder.toString());
				// Clears the reused builder so the next frame does not start with this frame's
				// text.
				elementStringBuilder.setLength(0);
			}

			threadTrace.put("stacktrace", stackTraceList);
			result.add(threadTrace);
		}

		return result;
	}

	/**
	 * Walks only the top throwable's own frames, innermost first. It returns the first frame whose
	 * class can be loaded and whose class loader is neither the system class loader nor one of its
	 * parents. Frames whose class cannot be found are skipped, and null comes back when no frame
	 * qualifies.
	 */
	private StackTraceElement getSuspectedLine(Throwable throwable)
	{
		for(StackTraceElement element : throwable.getStackTrace())
		{
			Class<?> cls;
			try
			{
				// Loaded without initializing: a class whose static initializer failed would throw.
				cls = Class.forName(element.getClassName(), false, CrashRecord.class.getClassLoader());
			}
			catch(ClassNotFoundException e)
			{
				continue;
			}

			boolean isSystemProvided = false;
			ClassLoader system = ClassLoader.getSystemClassLoader();
			while(system != null)
			{
				if(cls.getClassLoader() == system)
				{
					isSystemProvided = true;
					break;
				}
				system = system.getParent();
			}
			if(!isSystemProvided)
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * Joins the class and method names, without line numbers, of every frame of the throwable and
	 * of each cause, so crashes along the same call path share a hash even when line numbers
	 * shift. The String hashCode is printed as unsigned hex, so -1 becomes "ffffffff".
	 */
	private String getStackTraceHash(Throwable t)
	{
		StringBuilder res = new StringBuilder();
		while(t != null)
		{
			StackTraceElement[] stackTraceElements = t.getStackTrace();
			for(StackTraceElement stackTraceElement : stackTraceElements)
			{
				res.append(stackTraceElement.getClassName());
				res.append(stackTraceElement.getMethodName());
			}
			t = t.getCause();
		}
		return Integer.toHexString(res.toString().hashCode());
	}

	/**
	 * Orders threads by ascending id for the sorted map in getThreadStackTraces.
	 */
	private class ThreadComparator implements java.util.Comparator<Thread>
	{
		public int compare(Thread arg1, Thread arg2)
		{
			Long id1 = arg1.getId();
			Long id2 = arg2.getId();
			if(id1 == null)
			{
				return id2 == null ? 0 : 1;
			}
			else
			{
				return id2 == null ? -1 : id1.compareTo(id2);
			}
		}
	}
}
