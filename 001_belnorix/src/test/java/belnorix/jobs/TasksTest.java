/*
 * Runs Step tasks through a QueuedTask and through SimpleTask's static helpers. Each task's
 * progress listener and exception handler write lines to one shared log, and the assertions
 * compare the log's order. The queued tests expect tasks to run one at a time in queue order. They
 * also expect removed tasks never to start and a halted task to end with its exception handler
 * instead of a finish.
 */
package belnorix.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import belnorix.jobs.handler.QueuedTask;
import belnorix.jobs.handler.SimpleTask;

/** Queued and simple tasks, their listeners and exception handlers. */
class TasksTest {

	/**
	 * A copy-on-write list because tasks append to it from worker threads while the test thread
	 * reads it.
	 */
	final List<String> log = new CopyOnWriteArrayList<>();

	/**
	 * Logs each update as name:type:progress and each exception as name:error:message. A negative
	 * millis throws before any update, so such a step logs STARTED then the error; otherwise it
	 * reports 50% and then sleeps.
	 */
	class Step extends TaskBase {
		final String name;
		final long millis;
		final Integer id;

		Step(String name, long millis, Integer id) {
			super(u -> log.add(name + ":" + u.messageType + ":" + u.progress), ex -> log.add(name + ":error:" + ex.getMessage()));
			this.name = name;
			this.millis = millis;
			this.id = id;
		}

		@Override
		public Integer getId() {
			return id;
		}

		@Override
		public void execute() throws Exception {
			if (millis < 0) throw new IllegalStateException("broken");
			update("half", TaskUpdate.MessageType.UPDATE, 1, 50.0);
			Thread.sleep(millis);
		}
	}

	/**
	 * Polls every 50 ms, up to 100 times (about 5 s), while the queue runs or nothing has been
	 * logged yet. It then waits 100 ms more so the last callbacks can reach the log.
	 */
	void waitIdle(QueuedTask q) throws InterruptedException {
		for (int i = 0; i < 100 && (q.isRunning() || log.isEmpty()); i++) Thread.sleep(50);
		Thread.sleep(100);
	}

	@Test
	void queuedTasksRunInOrderAndReportProgress() throws Exception {
		QueuedTask q = new QueuedTask("test");
		q.queue(new Step("a", 100, 1));
		q.queue(new Step("b", 0, 2));
		q.queue(new Step("c", -1, 3));
		waitIdle(q);
		// Step c throws before its update, so it logs only STARTED and the error, and no FINISHED
		// follows.
		assertEquals(List.of("a:STARTED:0.0", "a:UPDATE:50.0", "a:FINISHED:100.0", "b:STARTED:0.0", "b:UPDATE:50.0", "b:FINISHED:100.0",
				"c:STARTED:0.0", "c:error:broken"), log);
	}

	@Test
	void removedAndHaltedTasksDoNotRun() throws Exception {
		QueuedTask q = new QueuedTask("test");
		q.queue(new Step("long", 2000, 1));
		Step second = new Step("second", 0, 2);
		q.queue(second);
		q.queue(new Step("third", 0, 3));
		// One task is removed by instance and one by id while the long task is still running, so
		// only the long task may ever start.
		q.removeTask(second);
		q.removeTask(3);
		Thread.sleep(100);
		assertTrue(q.isRunning());
		assertTrue(q.getDuration() >= 0);
		// halt interrupts the long task's sleep, and the handler receives the interruption's
		// "sleep interrupted" message instead of a finish.
		q.halt();
		waitIdle(q);
		assertFalse(q.isRunning());
		assertEquals(List.of("long:STARTED:0.0", "long:UPDATE:50.0", "long:error:sleep interrupted"), log, "the interrupted task reports no finish");
	}

	@Test
	void simpleTasksRunOnTheirOwnThread() throws Exception {
		CountDownLatch done = new CountDownLatch(2);
		// The two helpers run on other threads, so the latch waits for both callbacks, and
		// containsAll checks the lines without fixing their order across threads.
		SimpleTask.runFinish(() -> log.add("work"), () -> { log.add("finished"); done.countDown(); }, ex -> log.add("error"));
		SimpleTask.run(() -> { throw new IllegalStateException("x"); }, ex -> { log.add("handled " + ex.getMessage()); done.countDown(); });
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(log.containsAll(List.of("work", "finished", "handled x")));
		// A Step with a null id still runs. The loop polls up to about 2.5 s for its finish line.
		SimpleTask.run(new Step("t", 0, null));
		for (int i = 0; i < 50 && !log.contains("t:FINISHED:100.0"); i++) Thread.sleep(50);
		assertTrue(log.contains("t:FINISHED:100.0"), log.toString());
	}
}
