// Stand-in for Flashback's export queue.
package com.moulberry.flashback.exporting;

import java.util.ArrayList;
import java.util.List;

public class ExportJobQueue {
    public static final List<ExportSettings> queuedJobs = new ArrayList<>();
}
