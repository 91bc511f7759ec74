package hr.fer.junit.grading;

import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Implements {@linkplain BeforeTestExecutionCallback} in order to parse user
 * provided meta annotations.
 */
public class GradingExtension implements BeforeTestExecutionCallback {

	/**
	 * Published for an empty {@linkplain SuppressMessage#value()}, as JUnit takes
	 * no blank report entry value.
	 */
	static final String EMPTY_MESSAGE = "<empty>";

	@Override
	public void beforeTestExecution(ExtensionContext context) throws Exception {
		// Tests without this annotation publish nothing. The listener then puts them in the group
		// with an empty name.
		var gradingOptional = AnnotationSupport.findAnnotation(context.getTestMethod(), Grading.class);
		gradingOptional.ifPresent(gradingAnnotation -> {
			var testGroup = gradingAnnotation.testGroup();
			// GradingReportListener finds entries by the ".testGroup" suffix and looks them up by
			// the unique id plus that suffix. Both sides must keep this key format.
			context.publishReportEntry(context.getUniqueId() + ".testGroup", testGroup);
		});

		var suppressMessageOptional = AnnotationSupport.findAnnotation(context.getTestMethod(), SuppressMessage.class);
		suppressMessageOptional.ifPresent(suppressAnnotation -> {
			var message = suppressAnnotation.value();
			// The message is published only if a test instance is present.
			context.getTestInstance().ifPresent(ti -> {
				// A blank value is replaced by EMPTY_MESSAGE. GradingReportListener turns it back
				// into an empty string.
				context.publishReportEntry(context.getUniqueId() + ".suppressMessage",
						message.isBlank() ? EMPTY_MESSAGE : message);
			});
		});

	}

}
