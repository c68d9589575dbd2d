/*
 * Streams an Excel sheet that lists the students of one classroom with their attendance status and
 * absence remark. All inputs come from session attributes (classroom, students, attendanceData,
 * classroomId) set before this request. The file name joins the subject code and the section code.
 * Rows are built as lists of cells and handed to Excel1.createXLS together with the four headers.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.poi.Excel1;
import educate.timetabling.entity.Classroom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lebah.servlets.IServlet;

public class ClassroomStudentListServlet implements  IServlet {
	private DbPersistence db = new DbPersistence();
	
	public void doService(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		Classroom classroom = 
			(Classroom)request.getSession().getAttribute("classroom");
		
		String filename = classroom.getSubject().getCode() + "_"  + classroom.getClassroomSection().getCode();
		
		response.setContentType("application/x-msdownload");
		// The headers are set before the output stream is fetched. For example, subject code CS101
		// and section A give classroom_CS101_A.xls.
		response.setHeader("Content-Disposition", "attachment; filename=\"classroom_" + filename + ".xls\"");
	
		List listHeader = new ArrayList();
		listHeader.add("Matric");
		listHeader.add("Name");
		listHeader.add("Attendance");
		listHeader.add("Remark");
		
		List students = (List)request.getSession().getAttribute("students");
		StudentAttendanceData studentAttendanceData = (StudentAttendanceData)request.getSession().getAttribute("attendanceData");
		
		// Attendance is looked up by this separate classroomId attribute rather than by the
		// classroom object, so both must refer to the same classroom for the rows to be correct.
		String classroomId = (String)request.getSession().getAttribute("classroomId");
		
		List listRows = new ArrayList();
		for (int i=0;i<students.size();i++){
			Student student = (Student)students.get(i);
			List listCell = new ArrayList();
			
			listCell.add(student.getMatricNo());
			listCell.add(student.getBiodata().getName());
			
			int attendance = studentAttendanceData.getAttendance(classroomId, student.getId());
			//2 = Absent, anything else counts as present
			String status = "Present";
			if (attendance == 2){
				status = "Absent";
			}
			
			// The remark is added as getAbsentRemark returns it, whatever the status.
			String remark = studentAttendanceData.getAbsentRemark(classroomId, student.getId());
			listCell.add(status);
			listCell.add(remark);
			listRows.add(listCell);
		}
		
		ServletOutputStream out = response.getOutputStream();
		
		Excel1 excel = new Excel1();
		try {
			excel.createXLS(out, listHeader, listRows);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		out.flush();
		out.close();
	}
}
