package performance;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/** Named performance traces through Firebase Performance; the caller starts and stops them. */
public class PerformanceTracer {
    private static final PerformanceTracer instance = new PerformanceTracer();

    public static PerformanceTracer getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return FirebasePerformance.getInstance().newTrace(name);
    }

    public Trace startTrace(String name) {
        return newTrace(name);
    }
}
