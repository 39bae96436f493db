/*
 * A category as a number and name pair, both null until set; nothing here links it to any agent.
 */
package kd.epm.epic.business.assistant;

public class IAgentCategory {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
