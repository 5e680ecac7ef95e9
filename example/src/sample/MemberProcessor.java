package sample;

import org.springframework.batch.item.ItemProcessor;

/**
 * Upper-cases the name and adds 10% to the amount.
 */
public class MemberProcessor implements ItemProcessor<Member, Member> {

	@Override
	public Member process(Member item) {
		item.setName(item.getName().toUpperCase());
		item.setAmount(item.getAmount() + item.getAmount() / 10);
		return item;
	}
}
