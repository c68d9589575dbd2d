/*
 * Stand-in for the student finance (billing) system, which is not part of this project: a student's
 * account statement holds no billed items, so its balance is nothing.
 */
package educate.sis.finance.module;

import educate.enrollment.entity.Student;

public class AccountStatement {
	private final Student student;

	AccountStatement(Student student) {
		this.student = student;
	}

	public Student getStudent() {
		return student;
	}

	public double getTotalBalance() {
		return 0;
	}
}
