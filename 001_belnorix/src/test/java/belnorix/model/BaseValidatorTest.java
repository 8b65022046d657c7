/*
 * Checks that BaseValidator runs every registered rule against a model, keeps all results but
 * reports only the failing ones as errors under their field name, and starts each validate call
 * with empty lists.
 */
package belnorix.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

class BaseValidatorTest {

	@Test
	void failingRuleIsReportedUnderItsField() {
		BaseValidator<BaseStringMap> v = new BaseValidator<>();
		// The name rule fails only while the property is unset, so the same validator can be run
		// again after the model changes.
		v.addValidator("name", m -> m.getProperty("name") == null ? new ValidatorResult(false, "verplicht") : null);
		v.addValidator("qty", m -> new ValidatorResult(true, "ok"));

		BaseStringMap m = new BaseStringMap();
		assertFalse(v.validate(m));
		assertEquals(1, v.getErrors().size());
		assertEquals("name", v.getErrors().get(0).getFieldName());
		assertEquals("verplicht", v.getErrors().get(0).getMessage());
		// Both rules' results are kept, the passing one included, so there are two results but
		// only one error.
		assertEquals(2, v.getValidatorResults().size());

		m.setProperty("name", "x");
		assertTrue(v.validate(m), "a second run starts clean");
		assertTrue(v.getErrors().isEmpty());
	}
}
