// Stand-in for the host platform's form view (kd.bos.form.IFormView).
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
