package hr.fer.junit.grading;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.jupiter.engine.descriptor.MethodBasedTestDescriptor;
import org.junit.platform.commons.support.AnnotationSupport;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.FilterResult;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.PostDiscoveryFilter;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GradingTestRunner is configured and initialized with GradingMatrixModel. Then you add
 * classes in which you have @Test annotated test methods. You also tell GradingTestRunner
 * which test group or test groups you want to execute. Then you execute all "run" method
 * and test methods matching your criteria will be executed and GradingTestRunner will
 * produce {@link GradingReport} object that returns grade and test results.
 */
public class GradingTestRunner {

    private Logger log = LoggerFactory.getLogger(getClass());

    private LauncherConfig launcherConfig;
    private List<DiscoverySelector> testSelectors = new LinkedList<>();
    private String testGroupExpression;
    private GradingReportListener gradingReportListener;
    private Map<String, String> configParameters;

    public GradingTestRunner(GradingMatrixModel gradingMatrixModel) {
        gradingReportListener = new GradingReportListener(gradingMatrixModel);

        // Auto-registration is off so only the Jupiter engine and the listeners added here take
        // part; engines or listeners registered on the classpath would otherwise also run and feed
        // the report.
        LauncherConfig.Builder builder = LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine())
                .addTestExecutionListeners(gradingReportListener);
        // Checked once, at construction; turning on debug logging later does not add the debug
        // listener.
        if (log.isDebugEnabled()) {
            builder.addTestExecutionListeners(new DebugExecutionListener());
        }
        launcherConfig = builder.build();
    }

    /**
     * Main method that is used to execute {@link GradingTestRunner}.
     *
     * @return returns {@link GradingReport} object
     */
    public GradingReport run() {
        // Each run builds a new Launcher, but every run reuses the same gradingReportListener
        // instance from the constructor.
        Launcher launcher = LauncherFactory.create(launcherConfig);
        launcher.execute(prepareLaunchRequest());

        // Validation runs only after execute returns, so it sees every result. The listener itself
        // is returned as the report.
        gradingReportListener.validateExecution();
        return gradingReportListener;
    }

    private LauncherDiscoveryRequest prepareLaunchRequest() {
        LauncherDiscoveryRequestBuilder requestBuilder = LauncherDiscoveryRequestBuilder.request();

        addSelectors(requestBuilder);
        addTestGroupFilters(requestBuilder);
        addConfigurationParameters(requestBuilder);
        return requestBuilder.build();
    }

    private void addConfigurationParameters(LauncherDiscoveryRequestBuilder requestBuilder) {
        if (configParameters != null) {
            requestBuilder.configurationParameters(configParameters);
        }
    }

    private void addTestGroupFilters(LauncherDiscoveryRequestBuilder requestBuilder) {
        // A null, blank or "all" expression adds no filter, so every discovered test runs.
        if (testGroupExpressionIsValid()) {
            requestBuilder.filters(new PostDiscoveryFilter() {
                @Override
                public FilterResult apply(TestDescriptor testDescriptor) {
                    // Anything that is not a method-based test with a matching Grading annotation
                    // is excluded, including test methods without Grading.
                    FilterResult excluded = FilterResult.excluded(testGroupExpression);
                    if (testDescriptor instanceof MethodBasedTestDescriptor td) {

                        return AnnotationSupport.findAnnotation(td.getTestMethod(), Grading.class)
                                .map(grading -> {
                                    // Exact, case-sensitive string comparison; no pattern matching
                                    // is done.
                                    if (grading.testGroup().equals(testGroupExpression)) {
                                        return FilterResult.included(testGroupExpression);
                                    } else {
                                        return excluded;
                                    }
                                })
                                .orElse(excluded);
                    }
                    return excluded;
                }
            });
        }
    }

    private void addSelectors(LauncherDiscoveryRequestBuilder requestBuilder) {
        if (testClassesAreDefined()) {
            // Explicit selectors replace the whole-project scan; the two are never combined.
            requestBuilder.selectors(testSelectors);
        } else {
            selectAllTestClassesInProject(requestBuilder);
        }
    }

    private void selectAllTestClassesInProject(LauncherDiscoveryRequestBuilder requestBuilder) {
        // The empty package name is the default package, so discovery scans the whole classpath.
        requestBuilder.selectors(DiscoverySelectors.selectPackage(""));
    }

    private boolean testClassesAreDefined() {
        return !testSelectors.isEmpty();
    }

    private boolean testGroupExpressionIsValid() {
        return testGroupExpression != null && !testGroupExpression.isBlank() && !testGroupExpression.equals("all");
    }


    /**
     * Adds test classes that will be used for test discovery
     *
     * @param testClasses
     */
    public void addTestClasses(Class<?>... testClasses) {
        Stream.of(testClasses)
                .forEach(cl -> testSelectors.add(DiscoverySelectors.selectClass(cl)));
    }

    public void addDiscoverySelector(DiscoverySelector selector) {
        testSelectors.add(selector);
    }


    /**
     * Add JUnit configuration parameters that will be passed to test engines.
     *
     * @param configParameters
     */
    public void setConfigParameters(Map<String, String> configParameters) {
        // The map itself is stored, not a copy; null means no parameters are passed.
        this.configParameters = configParameters;
    }

    /**
     * Sets filter that will be used for test group expression. Only tests marked with it.
     * If you pass empty string or null value for filter, then not test group filter will
     * be set.
     *
     * @param testGroupExpression
     */
    public void setTestGroupExpressionFilter(String testGroupExpression) {
        // Null, blank or "all" disables the group filter when the launch request is built.
        this.testGroupExpression = testGroupExpression;
    }

}
