package com.alvonia.wpoconnect;

/**
 * One FAQ entry of the factory, as FactoryFAQ reads it from the backend.
 */
public class FAQFactory {

    private String question;
    private String date;
    private String answer;

    public FAQFactory(String question, String date, String answer) {
        this.question = question;
        this.date = date;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getDate() {
        return date;
    }

    public String getAnswer() {
        return answer;
    }
}
