/**
 * Background task node managed by a global linked list.
 */
public abstract class TaskNode {
    private TaskNode next;
    /** Head of the global task list, iterated by runAll. */
    public static TaskNode head;
    public void onStart() {
    }

    public void onStop() {
    }

    public void onInt(int id) {
    }

    public void step() {
        onStop();
    }

    public static final void link(TaskNode node) {
        node.next = head;
        head = node;
    }

    public static final void runAll() {
        for (TaskNode node = head; node != null; node = node.next)
            node.step();
    }

}
