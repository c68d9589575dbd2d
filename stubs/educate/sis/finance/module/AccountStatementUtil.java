/*
 * Stand-in for the student finance (billing) system, which is not part of this project: see AccountStatement.
 */
package educate.sis.finance.module;

import educate.enrollment.entity.Student;

public class AccountStatementUtil {

	public AccountStatement getAccountStatement(Student student) {
		return new AccountStatement(student);
	}
}
