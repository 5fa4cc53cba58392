/*
 * Parses a small rule string into a tree of Jobs and runs it, handing each command name to the
 * caller's Executer. Names are runs of letters, digits and '-'. A comma starts the next step,
 * which runs only after the previous step has finished. Brackets build a sub-chain that runs in
 * its own thread alongside any names or other brackets in the same step. build fills the tree once
 * in the constructor; run walks it, starting each step's parallel jobs, joining them, and then
 * moving on to next.
 */
package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs commands one after the other or parallel.
 */
public class Commander {

    private String rule;
    private Executer executer;

    /**
     * Read position in rule, shared by the recursive build() calls so that a nested call resumes
     * where its caller stopped.
     */
    private int idx;
    private Job rootJob;

    @Override
    public String toString() {
        return rootJob.toString();
    }

    /**
     * Runs each command
     */
    public final synchronized void run() {
        // Synchronized, so one Commander runs its tree at most once at a time.
        rootJob.run();
    }

    /**
     * Pass the rule to define commands to be executed.
     * ',' define single commands, to be executed one after the
     * previous is done. A set of comma-separated commands within
     * brackets will be executed parallel and one after the other.
     *
     * @param rule     to define execution order and concurrency.
     * @param executer to execute each single command. One command is a string sequence.
     */
    public Commander(String rule, Executer executer) {
        // The trailing '|' is a non-name character, so a final name such as "d" in "a,d" is still
        // closed and added as a job.
        this.rule = rule + '|'; // EOF
        this.executer = executer;
        this.idx = 0;
        this.rootJob = build();
    }

    /**
     * A command name, the jobs run concurrently within this step, or both, plus the step that
     * follows. Leaf jobs carry a command; step jobs carry parallels.
     */
    private class Job implements Runnable {

        private String command;
        private Job[] parallels;
        private Job next;

        private Job addParallelJob(Job job) {
            if (null == parallels) {
                parallels = new Job[0];
            }
            int n = parallels.length;
            parallels = Arrays.copyOf(parallels, n + 1);
            parallels[n] = job;
            return job;
        }

        public String toString() {
            String s = "";
            if (this.command != null) {
                s += command;
            }
            if (parallels != null && parallels.length > 0) {
                s += Arrays.toString(parallels);
            }
            if (next != null) {
                s += "->" + next;
            }
            return s;
        }

        private Job() {
            this.command = null;
        }

        private Job(String command) {
            this.command = command;
        }

        public void run() {
            try {
                // Shared by all child threads; if several fail, only the last one stored is
                // rethrown.
                final Throwable[] failure = new Throwable[1];
                List<Thread> threadList = new ArrayList<Thread>();
                if (parallels != null) {
                    for (Job job : parallels) {
                        Thread thread = new Thread(job);
                        if (job.command != null) {
                            thread.setName(job.command);
                        }
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            public void uncaughtException(Thread t, Throwable e) {
                                failure[0] = e;
                            }
                        });
                        threadList.add(thread);
                    }
                }
                for (Thread thread : threadList) {
                    thread.start();
                }
                // The step's own command runs on the calling thread while the parallel threads are
                // already going.
                if (command != null) {
                    executer.run(command);
                }
                for (Thread thread : threadList) {
                    thread.join();
                }
                // Raised only after every thread has joined, so no child thread is still running
                // when the chain stops and next is skipped.
                if (failure[0] != null) {
                    throw new RuntimeException(failure[0]);
                }
                if (next != null) {
                    next.run();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public interface Executer {
        /**
         * This method will be called for each single command.
         *
         * @param command the command to execute
         */
        void run(String command);
    }

    // Not beautiful >;-)
    private Job build() {

        // Example: "(a,b)(c,d)" gives root.parallels = [a->b, c->d], so the chains a then b and c
        // then d run concurrently. "a,d" gives [a]->[d].
        Job rootJob = new Job();
        Job job = rootJob;
        String token = null;
        while (idx < rule.length()) {
            char c = rule.charAt(idx++);
            // A space is skipped without ending a name, so "a b" reads as the single command "ab".
            if (' ' == c) {
                continue;
            }
            if ((c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-') {
                if (null == token) {
                    token = "";
                }
                token += c;
            } else {
                if (token != null) {
                    job.addParallelJob(new Job(token));
                }
                switch (c) {
                    case '(':
                        job.addParallelJob(build());
                        break;
                    // Closes the nested call. At the top level it also ends parsing early, and the
                    // rest of the rule is ignored.
                    case ')':
                        return rootJob;
                    case ',':
                        // Starts an empty step linked as next, so later names are added to it.
                        job = job.next = new Job();
                        break;
                    case '|':
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported Character: '" + c + "'");
                }
                token = null;
            }
        }
        return rootJob;
    }
}
