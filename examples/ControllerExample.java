import com.zendeno.api.agent.Controller;

import java.io.File;

/**
 * Uses the agent's public Controller API: CPU recording around some work, a bookmark, and a
 * snapshot saved to the file named by the first argument (default controller-example.snapshot).
 */
public class ControllerExample {
    public static void main(String[] args) throws Exception {
        File snapshot = new File(args.length > 0 ? args[0] : "controller-example.snapshot");
        Controller.startCPURecording(true);
        Controller.addBookmark("work started");
        long sum = 0;
        for (int i = 0; i < 1000000; i++) {
            sum += Integer.toString(i).hashCode();
        }
        Controller.stopCPURecording();
        Controller.saveSnapshot(snapshot);
        System.out.println("work done (" + sum + "), snapshot: " + snapshot.getAbsolutePath()
                + " (" + snapshot.length() + " bytes)");
    }
}
